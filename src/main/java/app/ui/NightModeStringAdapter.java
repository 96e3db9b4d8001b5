/*
 * Spinner adapter for plain strings. It inflates the same row layout as NightModeAdapter and
 * caches the title view in a holder kept in each row's tag.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.material.textview.MaterialTextView;

import java.util.List;

import net.garnovan.android.sshserver.R;

public class NightModeStringAdapter extends BaseAdapter {

    private final List<String> items;
    private final LayoutInflater inflater;
    /**
     * Index of the row shown in bold; the initial -1 is not a valid position, so all rows start
     * normal.
     */
    private int selectedPosition = -1;

    public NightModeStringAdapter(Context context, List<String> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public String getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String string = this.items.get(position);

        NightModeStringViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the spinner attaches the view later and the layout
            // parameters of the layout's root element are not applied.
            convertView = this.inflater.inflate(R.layout.adapter_spinner_night_mode, null);
            holder = new NightModeStringViewHolder();
            holder.title = convertView.findViewById(R.id.spinner_item_title);
            convertView.setTag(holder);
        } else {
            holder = (NightModeStringViewHolder) convertView.getTag();
        }

        // A null string skips the update, leaving whatever the recycled row showed before.
        if (string != null) {
            holder.title.setText(string);
            int textStyle = (selectedPosition == position) ? Typeface.BOLD : Typeface.NORMAL;
            holder.title.setTypeface(null, textStyle);
        }

        return convertView;
    }

    static class NightModeStringViewHolder {
        public MaterialTextView title;
    }

}
