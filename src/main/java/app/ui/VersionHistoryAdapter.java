/*
 * Lists version history entries as title and value rows in a RecyclerView, with a background
 * stripe on odd rows.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import java.util.List;

import app.model.VersionEntry;

import net.garnovan.android.sshserver.R;

public class VersionHistoryAdapter extends RecyclerView.Adapter<VersionHistoryAdapter.VersionViewHolder> {

    /**
     * The adapter keeps the caller's list; the row count and the row contents both come from it.
     */
    private List<VersionEntry> items;
    private final LayoutInflater inflater;

    public VersionHistoryAdapter(Context context, List<VersionEntry> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        VersionEntry entry = this.items.get(position);
        holder.title.setText(entry.title);
        holder.value.setText(entry.value);
        // Odd positions get the stripe color and even ones transparent: position 3 gives 3 % 2 ==
        // 1 and is striped. The color is set on every bind because a reused holder keeps its last
        // background.
        int backgroundId = position % 2 == 1 ? R.color.list_item_background_odd : R.color.transparent;
        int color = ContextCompat.getColor(holder.itemView.getContext(), backgroundId);
        holder.itemView.setBackgroundColor(color);
    }

    @NonNull
    @Override
    public VersionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = this.inflater.inflate(R.layout.adapter_version_history, parent, false);
        return new VersionViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class VersionViewHolder extends RecyclerView.ViewHolder {
        MaterialTextView title;
        MaterialTextView value;

        VersionViewHolder(View itemView) {
            super(itemView);
            // The row layout reuses the spinner_item id names for its two text views.
            this.title = itemView.findViewById(R.id.spinner_item_title);
            this.value = itemView.findViewById(R.id.spinner_item_value);
        }
    }

}
