/*
 * Shows about-screen entries in a RecyclerView, each row with an icon, a title and a subtitle
 * taken from an AboutItem. A row click goes from the view holder, which knows only its position,
 * to the adapter, which looks up the item and passes both to the host's OnItemClickListener. When
 * it binds the row whose icon is the Android drawable, the adapter swaps the subtitle for the
 * installed version name from the package manager.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import java.util.List;

import app.listener.OnItemClickListener;
import app.log.LogManager;
import app.model.AboutItem;

import net.garnovan.android.sshserver.R;

import org.apache.log4j.Logger;

public class AboutAdapter extends RecyclerView.Adapter<AboutAdapter.AboutViewHolder> {

    /**
     * Created in the constructor from the class's simple name; it logs one debug line per bind and
     * any failed version lookup.
     */
    private Logger log;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Backing list, read by position for binding, counting and click lookup. The adapter keeps the
     * caller's list reference, so the caller must notify the adapter after changing it.
     */
    private List<AboutItem> items;
    private OnItemClickListener listener;

    public AboutAdapter(Context context, List<AboutItem> items, OnItemClickListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        log = LogManager.getLogger(AboutAdapter.class.getSimpleName());
    }

    /**
     * The holder always passes a null item, so the item argument is ignored and the row is read
     * from the list by position. Nothing is reported when no listener is set, the row has no
     * position or the entry is null.
     */
    private void onItemClick(int position, AboutItem item) {
        if (listener != null && position != RecyclerView.NO_POSITION) {
            AboutItem aboutItem = this.items.get(position);
            if (aboutItem != null) {
                listener.onItemClick(position, aboutItem);
            }
        }
    }

    @NonNull
    @Override
    public AboutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.adapter_about, parent, false);
        // The method reference turns onItemClick into an OnItemClickListener, so the holder's
        // click reaches the adapter's item lookup and not the host listener.
        return new AboutViewHolder(itemView, this::onItemClick);
    }

    @Override
    public void onBindViewHolder(@NonNull AboutViewHolder holder, int position) {
        AboutItem item = this.items.get(position);
        log.debug("Title: " + item.title + ", subtitle: " + item.subtitle);
        // Set the item contents (holder)
        holder.icon.setImageResource(item.icon);
        holder.title.setText(item.title);
        String subtitle = item.subtitle;
        // Only the row with this icon shows the version; every other row keeps its own subtitle.
        if (item.icon == R.drawable.ic_android_black_36dp) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo;
                // API 33 and later use the PackageInfoFlags overload, and older releases use the
                // int flags form. Zero flags are enough because only versionName is read.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageInfo = packageManager.getPackageInfo(
                            "net.garnovan.android.sshserver",
                            PackageManager.PackageInfoFlags.of(0L));
                } else {
                    packageInfo = packageManager.getPackageInfo(
                            "net.garnovan.android.sshserver", 0);
                }
                String version = packageInfo.versionName;
                // A null version name, or any exception caught below, leaves the item's own
                // subtitle in place.
                if (version != null) {
                    subtitle = version;
                }
            } catch (Exception e) {
                log.error("Could not get app version: " + e);
            }
        }
        holder.subtitle.setText(subtitle);
    }

    @Override
    public int getItemCount() {
        // The amount of items available, this will also be presented in the list as items
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a row's id changes when rows are inserted or moved.
        return position;
    }

    static class AboutViewHolder extends RecyclerView.ViewHolder {

        /**
         * Reference to the holder itself, used by the click handler to read the current adapter
         * position.
         */
        private final AboutAdapter.AboutViewHolder self = this;
        private final AppCompatImageView icon;
        private final MaterialTextView title;
        private final MaterialTextView subtitle;

        AboutViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            // Set view
            TypedValue value = new TypedValue();
            // Resolving with resolveRefs true yields a resource id for the theme's selectable
            // background, which gives the row standard press feedback.
            itemView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                    value, true);
            itemView.setBackgroundResource(value.resourceId);
            itemView.setOnClickListener(view -> onRowClick(listener, view));
            this.icon = itemView.findViewById(R.id.about_icon);
            this.title = itemView.findViewById(R.id.about_title);
            this.subtitle = itemView.findViewById(R.id.about_subtitle);
        }

        private void onRowClick(OnItemClickListener listener, View view) {
            // The position is read at click time and the item is left null; the adapter's handler
            // drops NO_POSITION and fetches the item itself.
            if (listener != null) {
                listener.onItemClick(self.getAdapterPosition(), null);
            }
        }

    }

}
