/*
 * Backs an adapter view with a fixed array of resolved activities. Each cell comes from one
 * inflated layout that shows the activity's icon and label, both loaded through the package
 * manager when the cell is bound.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.garnovan.android.sshserver.R;

/**
 * A grid cell per resolved activity: its icon and its label.
 */
public class ResolveAdapter extends BaseAdapter {

    /**
     * Held as given; the count and every position come straight from this array.
     */
    private final ResolveInfo[] items;
    private final PackageManager packageManager;
    private final LayoutInflater inflater;

    public ResolveAdapter(Context context, ResolveInfo[] items) {
        this.items = items;
        this.packageManager = context.getPackageManager();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public ResolveInfo getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names an item only as long as the array's
        // contents stay in place.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused and only its icon and label are rewritten, so every cell must
        // come from this one layout. attachToParent is false because the adapter view adds the
        // cell itself.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.adapter_resolve, parent, false);
        ResolveInfo info = items[position];
        ((ImageView) view.findViewById(R.id.resolve_icon)).setImageDrawable(info.loadIcon(packageManager));
        ((TextView) view.findViewById(R.id.resolve_label)).setText(info.loadLabel(packageManager));
        return view;
    }
}
