/*
 * Lists Wi-Fi networks by SSID, each with a checkbox, and reports each checkbox change to an
 * OnWifiCheckedListener as the row's position and new state. Binding sets the box from the
 * network's isChecked flag.
 */
package app.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textview.MaterialTextView;

import java.util.List;

import app.listener.OnWifiCheckedListener;
import app.model.WifiNetwork;

import net.garnovan.android.sshserver.R;

public class WifiDetectionAdapter extends RecyclerView.Adapter<WifiDetectionAdapter.WifiViewHolder> {

    private List<WifiNetwork> networks;
    private final LayoutInflater inflater;
    private OnWifiCheckedListener listener;

    public WifiDetectionAdapter(Context context, List<WifiNetwork> networks, OnWifiCheckedListener listener) {
        this.networks = networks;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @NonNull
    @Override
    public WifiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = this.inflater.inflate(R.layout.adapter_wifi_detection_setup, parent, false);
        return new WifiViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull WifiViewHolder holder, int position) {
        WifiNetwork network = networks.get(position);
        holder.ssidText.setText(network.getSsid());
        // setChecked fires the holder's change listener when the recycled box held the other
        // state, so a bind can itself call onWifiChecked with this network's stored state.
        holder.checkBox.setChecked(network.isChecked());
    }

    @Override
    public int getItemCount() {
        return networks.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Not static, so the holder can reach the adapter's listener field.
     */
    class WifiViewHolder extends RecyclerView.ViewHolder {

        private MaterialTextView ssidText;
        private MaterialCheckBox checkBox;

        WifiViewHolder(View itemView) {
            super(itemView);
            // Set view
            TypedValue value = new TypedValue();
            itemView.getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, value, true);
            // The theme's selectable background gives the row touch feedback.
            itemView.setBackgroundResource(value.resourceId);
            this.ssidText = itemView.findViewById(R.id.tv_adapter_wifi_detected_ssid);
            this.checkBox = itemView.findViewById(R.id.cb_adapter_wifi_detected_ssid);
            this.checkBox.setOnCheckedChangeListener((compoundButton, b) -> onCheckedChanged(compoundButton, b));
        }

        private void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            int position = getAdapterPosition();
            // NO_POSITION means the holder is not tied to a current row, as during removal;
            // changes in that state are not reported.
            if (position != RecyclerView.NO_POSITION) {
                // The listener field is used without a null check, so the adapter needs a non-null
                // listener.
                listener.onWifiChecked(position, b);
            }
        }

    }

}
