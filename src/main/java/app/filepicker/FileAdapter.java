/*
 * Lists a directory, or the set of storages, as RecyclerView rows and tracks which rows are
 * checked. loadPath shows a non-cancelable progress dialog and starts LoadFilesTask, which filters
 * and sorts entries off the UI thread. The task then swaps in the new list, resets the selection
 * state and reports the new title through OnPathChangedListener. Row check boxes, applySelection
 * and toggleSelection change FileItem selection flags, and updateSelectionState folds those flags
 * into a SelectionState for OnSelectionChangedListener. openItem pushes scroll positions that
 * navigateUp pops into restoreIndex, and handleBackPress chooses between going up one level and
 * returning to rootPath.
 */
package app.filepicker;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.filepicker.listener.OnPathChangedListener;
import app.filepicker.listener.OnSelectionChangedListener;
import app.log.LogManager;
import app.filepicker.model.FileItem;
import app.filepicker.model.PathType;
import app.filepicker.model.SelectionMode;
import app.filepicker.model.SelectionState;
import app.util.FileUtils;
import net.garnovan.android.sshserver.R;
import storage.Storages;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {
    /**
     * Read once when the class loads; it seeds both currentPath and rootPath and is the fallback
     * root when no storage is found.
     */
    public static final String storageRoot = Environment.getExternalStorageDirectory().getPath();
    private final LayoutInflater inflater;
    private OnItemClickListener listener;
    private Logger log;
    private Context context;

    /**
     * The current listing; onPostExecute replaces it wholesale, and every position-based method
     * indexes into it.
     */
    private List<FileItem> items = new ArrayList();

    private String currentPath = storageRoot;
    private String rootPath = storageRoot;
    private SelectionMode selectMode = SelectionMode.NONE;
    private PathType filterType = PathType.NONE;
    private SelectionState selectionState = SelectionState.SELECT_NONE;
    /**
     * Written from the background thread in doInBackground and reset on the UI thread in
     * onPreExecute, so hasFiles() and hasDirectories() describe the last finished or running load.
     */
    private boolean hasFiles = false;
    private boolean hasDirectories = false;
    /**
     * applySelection sets this false while it changes flags in bulk, and updateSelectionState does
     * nothing while it is false.
     */
    private boolean selectionEnabled = true;
    private List<Storages.Storage> storages;
    private boolean showDetails = false;
    /**
     * Scroll position popped by navigateUp, or 0 when the stack is empty; callers read it through
     * getRestoreIndex after going up.
     */
    private int restoreIndex = 0;
    /**
     * openItem pushes one entry and navigateUp pops one, so each level up restores the scroll
     * position saved when that level was entered.
     */
    private List<Integer> positionStack = new ArrayList<>();

    /**
     * -1 means no tint: onBindViewHolder clears the color filter instead of applying one.
     */
    private int tintColor = -1; // Setable by setTintColor()
    private Bitmap storageIcon, folderIcon, fileIcon;
    private int iconWidth, iconHeight;
    private OnPathChangedListener pathListener;
    private OnSelectionChangedListener selectionListener;
    private ProgressDialog progressDialog;
    private int sortMode;
    private static final String TAG = FileAdapter.class.getSimpleName();
    private boolean rootHidden = false;

    /**
     * Stores the modes and listeners, then initComponents loads icons, the dialog and the storage
     * list; nothing is listed and items stays empty until loadPath or navigateToRoot runs.
     */
    public FileAdapter(Context context, SelectionMode selectMode, PathType filterType, boolean hideRoot, OnPathChangedListener pathListener, OnSelectionChangedListener selectionChangeListener) {
        this.log = LogManager.getLogger(TAG);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.selectMode = selectMode;
        this.filterType = filterType;
        this.rootHidden = hideRoot;
        this.pathListener = pathListener;
        this.selectionListener = selectionChangeListener;

        initComponents();
    }

    /**
     * Picks the root path: the external storage directory when no storage is listed, the single
     * storage's path when exactly one exists and the root is not hidden, and an empty string
     * otherwise. doInBackground treats an empty path as a request to list the storages themselves,
     * so two storages give a root screen with two storage rows.
     */
    private String defaultPath(){
        String path = "";
        switch (storages.size()){
            case 0:
                // No storages found
                path = storageRoot;
                break;

            case 1:
                if(rootHidden)
                    break;

                // Use the one and only storage as root directory
                Storages.Storage storage = storages.get(0);
                // A null entry falls back to the external storage directory.
                path = storage != null ? storage.getPath() : storageRoot;
                break;

            default:
                break;
        }
        return path;
    }

    /**
     * Runs once from the constructor; the icons, dialog, pixel sizes and storage list loaded here
     * are shared by every later bind and load.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void initComponents() {
        log.debug("initComponents");

        Configuration config = context.getResources().getConfiguration();
        Locale locale = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? config.locale : config.getLocales().get(0);

        // Load drawables
        storageIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_storage);
        folderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder);
        fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file);

        // Indeterminate and not cancelable by the user; only LoadFilesTask dismisses it, in
        // onPostExecute or onCancelled.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage( context.getString(R.string.loading) );

        iconWidth = context.getResources().getDimensionPixelSize(DimenRes.iconWidthRes);
        iconHeight = context.getResources().getDimensionPixelSize(DimenRes.iconHeightRes);

        // The storage list is read once here; later loads, back handling and storage rows all use
        // this snapshot.
        storages = Storages.list();
        this.rootPath = defaultPath();
        for (Storages.Storage storage : storages)
            log.debug("Storage: " + storage.getPath() + ", readOnly: " + storage.isReadOnly() + ", removable: " + storage.isRemovable());
    }

    /**
     * Sorts in place with directories ahead of everything else, then by the field chosen by
     * sortMode, falling back to a name comparison on ties.
     */
    private void sortItems(List<FileItem> list) {
        class FileSorter implements Comparator<FileItem> {
            @Override
            public int compare(FileItem f0, FileItem f1) {
                int result = 0;

                try {
                    // The type checks below run on new FileItem objects built from each path, not
                    // on the list elements themselves.
                    File f0a = new FileItem(f0.getPath());
                    File f1a = new FileItem(f1.getPath());

                    // sameType is true only when neither entry is a directory; snw_type is its
                    // negation, true when at least one is a directory.
                    boolean sameType = !f0a.isDirectory() && !f1a.isDirectory();
                    boolean snw_type = !sameType;
                    // For a mixed pair, a directory before a non-directory returns -1 and a
                    // non-directory before a directory returns 1, so directories always sort
                    // first. Two directories fall through to the mode comparison.
                    if (snw_type) {
                        if (f0a.isDirectory()) {
                            if (!f1a.isDirectory()) {
                                return !f0a.isFile() ? -1 : 1;
                            }
                        } else {
                            return f1a.isFile() ? -1 : 1;
                        }
                    }

                    switch (sortMode) {
                        case 0: // Sort by name
                            result = f0.getName().compareToIgnoreCase(f1.getName());
                            break;
                        case 1: // Reverse sort by name
                            result = f0.getName().compareToIgnoreCase(f1.getName()) * -1;
                            break;
                        case 2: // Sort by size
                            // Sizes are compared only when neither entry is a directory; two
                            // directories leave result at 0 and are then ordered by name below.
                            if (!snw_type) {
                                result = f0.getSize() > f1.getSize() ? 1 : f0.getSize() < f1.getSize() ? -1 : 0;
                            }
                            break;

                        case 3: // Reverse sort by size
                            if (!snw_type) {
                                // The inverted comparison puts larger entries first: sizes 20 and
                                // 10 give -1, so the 20 comes first.
                                result = f0.getSize() < f1.getSize() ? 1 : f0.getSize() > f1.getSize() ? -1 : 0;
                            }
                            break;

                        case 4: // Sort by subtitle
                            // If either subtitle is null, the pair counts as equal here and is
                            // ordered by name; mode 5 below does the same.
                            result = f0.getSubtitle() != null && f1.getSubtitle() != null ? f0.getSubtitle().compareTo(f1.getSubtitle()) : 0;
                            break;

                        case 5: // Reverse sort by subtitle
                            result = f0.getSubtitle() != null && f1.getSubtitle() != null ? f0.getSubtitle().compareTo(f1.getSubtitle()) * -1 : 0;
                            break;
                    }

                    // Ties fall back to a case-insensitive name order, reversed only in mode 1; in
                    // every other mode, including 3 and 5, ties stay ascending by name.
                    if (result == 0) {
                        result = f0.getName().compareToIgnoreCase(f1.getName());
                        if (sortMode == 1)
                            result *= -1;
                    }
                } catch (Exception e) {
                   // A failing comparison is logged and returns whatever result held, usually 0,
                   // so the sort continues.
                   log.error(e);
                }
                return result;
            }
        }
        Collections.sort(list, new FileSorter());
    }

    /**
     * Recomputes selectionState from the item flags and reports it. It runs only when directories
     * are being picked, or in multiple mode with a filter, and only while selectionEnabled is set.
     */
    private void updateSelectionState() {
        boolean hasSelected = false;
        boolean hasUnselected = false;
        if (   filterType == PathType.DIR
            || selectMode == SelectionMode.MULTIPLE && filterType != PathType.NONE) {

            if (selectionEnabled) {

                // Any selected item counts, but an unselected one counts only if its type matches
                // filterType, since other rows have no check box. The loop stops once both kinds
                // have been seen.
                for (FileItem f : items) {
                    if (f.isSelected() )
                        {
                        if (!hasSelected) {
                            log.debug("Contain selected file!");
                            hasSelected = true;
                        }
                        }
                    else if (!hasUnselected
                            && ((f.isFile() && filterType == PathType.FILE) ||
                            ((f.isStorage() || f.isDirectory()) && filterType == PathType.DIR))) {
                        log.debug("Contain unselected file!");
                        hasUnselected = true;
                    }

                    if (hasSelected && hasUnselected) {
                        break;
                    }
                }

                // Example: three selectable rows with one checked give SELECT_NOT_ALL, all three
                // checked give SELECT_ALL, and none checked gives SELECT_NONE.
                selectionState = SelectionState.SELECT_NONE;
                if (hasSelected) {
                    selectionState = hasUnselected ? SelectionState.SELECT_NOT_ALL : SelectionState.SELECT_ALL;
                }

                if (selectionListener != null)
                    selectionListener.onSelectionChanged(selectionState);
            }
        }
    }

    /**
     * Collects selected items in list order and skips null entries.
     */
    public List<FileItem> getSelectedItems() {
        List<FileItem> selection = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            FileItem item = (FileItem) items.get(index);
            if (item != null && item.isSelected()) {
                selection.add(item);
            }
        }

        return selection;
    }

    public SelectionState getSelectionState() {
        return selectionState;
    }

    /**
     * Saves the caller's scroll position before descending, so the matching navigateUp can hand it
     * back through getRestoreIndex.
     */
    public void openItem(int position, int scrollPosition) {
        FileItem item = (FileItem) items.get(position);
        if (item != null) {
            positionStack.add(Integer.valueOf(scrollPosition));
            loadPath(item.getPath(), false);
        }
    }

    /**
     * Does nothing at rootPath or when the current path has no parent. Otherwise it pops the saved
     * scroll position, using 0 if none was saved, and loads the parent.
     */
    public void navigateUp() {
        if (!isAtRoot()) {
            File parent = new File(currentPath);
            String newPath = parent.getParent();
            if (newPath != null) {
                if (positionStack.size() > 0) {
                    restoreIndex = ((Integer) positionStack.remove(positionStack.size() - 1)).intValue();
                } else {
                    restoreIndex = 0;
                }
                loadPath(newPath, true);
            }
        }
    }

    /**
     * Lists one path off the UI thread and publishes the result on it; params[0] is the path, and
     * addToHistory is passed on to the path listener.
     */
    private class LoadFilesTask extends AsyncTask<String, Integer, List<FileItem>> {
        private String path;
        private boolean addToHistory;

        LoadFilesTask(boolean addToHistory) {
            this.addToHistory = addToHistory;
        }

        /**
         * Rejects names in a null or missing directory. With filterType DIR only non-files pass;
         * with NONE or FILE every existing entry passes, so directories stay listed and can still
         * be opened.
         */
        private boolean acceptEntry(File filedir, String filename) {
            boolean isOk;
            File candidave = new File(filedir, filename);
            if (filedir == null || !candidave.exists())
                isOk = false;
            else if (filterType == PathType.DIR)
                isOk = !candidave.isFile();
            else
                isOk = (filterType == PathType.NONE || filterType == PathType.FILE);
            return isOk;
        }

        protected List<FileItem> doInBackground(String... params) {
            path = params[0];
            List<FileItem> files = new ArrayList<>();

            // A null path yields an empty list and an empty path lists the storages. Any other
            // path is listed only if it is a directory; otherwise the result is empty.
            if (path != null) {
                if (!path.isEmpty()) {
                    FilenameFilter filter = (dir, name) -> acceptEntry(dir, name);

                    File f0 = new FileItem(path);
                    if (f0.isDirectory()) {
                        File[] child = f0.listFiles(filter);
                        // listFiles returns null when the directory can't be read, and that case
                        // is treated as an empty folder.
                        if (child == null)
                            child = new File[0];
                        for (File f1 : child) {
                            FileItem item = new FileItem(f1.getPath());
                            files.add(item);

                        if (!hasFiles && f1.isFile())
                            hasFiles = true;

                        if (!hasDirectories && f1.isDirectory())
                            hasDirectories = true;
                        }
                    }
                } else { // Display supported storages
                    // Each storage becomes a row flagged as a storage; a storage whose row
                    // creation throws ExceptionInInitializerError is logged and left out.
                    for (Storages.Storage s : storages) {
                        try {
                            FileItem item = new FileItem(s.getPath());
                            item.setStorage(true);
                            files.add(item);
                            hasFiles = false;
                            hasDirectories = true;
                        } catch (ExceptionInInitializerError e) {
                            log.error(e);
                        }
                    }
                }
            }

            // Sort according to the current sort mode
            sortItems(files);
            return files;
        }

        @Override
        protected void onPostExecute(List<FileItem> result) {
            // Runs on the UI thread: the new list replaces items, and the selection state restarts
            // at SELECT_NONE and is reported to the selection listener below.
            items = result;
            selectionState = SelectionState.SELECT_NONE;

            log.debug("List size: " + items.size());
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            if (pathListener != null) {
                File f;
                // The title is empty at rootPath or when the loaded path is not a directory;
                // otherwise it is the directory's own name, e.g. "/a/b/Music" gives "Music".
                String title = isAtRoot() ? "" : ((f = new File(path)).isDirectory() ? f.getName() : "");
                pathListener.onPathChanged(title, addToHistory);
            }

            if (selectionListener != null)
                selectionListener.onSelectionChanged(selectionState);
        }

        @Override
        protected void onCancelled() {
            // Dismisses the dialog so that a cancelled load does not leave it on screen.
            super.onCancelled();
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flags are cleared on the UI thread before the background listing sets them
            // again.
            hasFiles = false;
            hasDirectories = false;
        }
    }

    /**
     * Both hooks run before currentPath changes, so an override still sees the old path.
     * currentPath is set at once, so isAtRoot reflects the target path while the list is still
     * loading; the dialog stays up until the task finishes or is cancelled.
     */
    public void loadPath(String path, boolean addToHistory) {
        log.debug("path = " + path);

        clearSelectionState();
        onPathChanged();

        currentPath = path;
        progressDialog.show();
        new LoadFilesTask(addToHistory).execute(new String[]{path});
    }

    // Hook invoked whenever the path changes
    public void onPathChanged() {
    }

    public boolean hasDirectories() {
        return hasDirectories;
    }

    public boolean hasFiles() {
        return hasFiles;
    }

    /**
     * Exact string comparison with no normalization, so the same folder written with a trailing
     * separator does not count as root.
     */
    public boolean isAtRoot() {
        return currentPath.equals(rootPath);
    }

    public void navigateToRoot() {
        loadPath(rootPath, false);
    }

    /**
     * Handles the back button: from a storage root it returns to the root path,
     * from any other path it goes up one level. At the root path nothing is done.
     *
     * @return boolean, indicates whether the back event was intercepted or ignored.
     */
    public boolean handleBackPress() {
        if (isAtRoot())
            return false;

        boolean success = false;
        String backPath;
        // A current path equal to a storage's path means the top of that storage, so back goes to
        // rootPath rather than to the storage's parent folder.
        for (Storages.Storage storage : storages) {
            backPath = storage.getPath();
            if (backPath.equals(currentPath)) {
                success = true;
                break;
            }
        }
        if (success) {
            navigateToRoot(); // navigate back to the root path.
        } else {
            navigateUp(); // navigate up one level.
        }
        // Reports the event as handled even if navigateUp found no parent and did nothing.
        return true;
    }

    // Reimplemented: RecyclerView.Adapter
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reused holders keep their old listeners, so each bind replaces the click and check
        // listeners with ones tied to this item; holder.position is the value the row click
        // reports.
        final FileItem item = (FileItem) items.get(position);
        holder.position = position;
        if (item != null) {
            holder.nameView.setText(item.getDisplayName());

            holder.rowDivider.setVisibility(item.isStorage() ? View.GONE: View.VISIBLE);

            // Storage information, only visible when displaying root paths
            holder.storageInfo.setVisibility(item.isStorage() ? View.VISIBLE : View.GONE);
            holder.sizeView.setVisibility(item.isStorage() ? View.VISIBLE : View.GONE);

            String s = item.getSubtitle();
            if (!TextUtils.isEmpty(s)) {
                holder.subtitle.setText(s);
                holder.subtitleContainer.setVisibility(View.VISIBLE);
            }
            else
                holder.subtitleContainer.setVisibility(View.GONE);

            holder.dateView.setText(item.getDateText());

            if (showDetails && item.hasBadge())
                holder.badgeContainer.setVisibility(View.VISIBLE);
            else
                holder.badgeContainer.setVisibility(View.GONE);

            // A row offers a check box only when selection is on and its type matches filterType;
            // with filterType NONE no row is selectable.
            boolean validSelection = selectMode != SelectionMode.NONE &&
                    ((item.isFile() && filterType == PathType.FILE) ||
                            ((item.isStorage() || item.isDirectory()) && filterType == PathType.DIR));

            holder.selectArea.setVisibility(validSelection ? View.VISIBLE : View.GONE);
            // Tapping the area flips the check box, and that change goes through the check
            // listener below.
            holder.selectArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                }
            });

            // The old listener is removed before setChecked, so restoring the saved state during
            // binding does not fire it and change any item's selection.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.isSelected());
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                    log.debug("++onCheckedChanged");

                    // In single mode every other selected item is cleared and its row redrawn
                    // before this one is set, so only this row stays selected.
                    int curPos = holder.getAdapterPosition();
                    if (selectMode == SelectionMode.SINGLE) {
                        for (int i = 0; i < items.size(); ++i) {
                            if (i != curPos) {
                                FileItem meta = (FileItem) items.get(i);
                                if (meta.isSelected()) {
                                    meta.setSelected(false);
                                    notifyItemChanged(i);
                                }
                            }
                        }
                    }

                    item.setSelected(value);
                    updateSelectionState();
                }
            });

        // Icons are set only for rows without a badge; the tint and the storage usage below are
        // applied inside this branch too.
        if (!item.hasBadge()) {
            // 1. Select and initialize the correct icons
            // 2. Tint the icon to requested color
            holder.icon.setImageBitmap(item.isStorage() ? storageIcon : item.isDirectory() ? folderIcon : fileIcon);
            if (tintColor == -1) // nothing to do
                holder.icon.clearColorFilter();
            else
                holder.icon.setColorFilter(tintColor);

                if (item.isStorage()) { // Get storage size information
                    boolean found = false;
                    for (Storages.Storage storage : storages)
                        if (storage.getPath().equals(item.getPath())) {
                            found = true;
                            break;
                        }
                    // Usage is shown only for rows whose path exactly matches a known storage. If
                    // StatFs fails, used falls to 0 while total keeps any value already read.
                    if (found) {
                        long free = 0, total = 0, used;
                        try {
                            StatFs stat = new StatFs(item.getPath());
                            free  = stat.getAvailableBytes();
                            total = stat.getTotalBytes();
                            used = total - free;
                        }
                        catch (Exception e) {
                            used = 0;
                        }
                        String size = String.format("%s/%s", FileUtils.formatSize(used), FileUtils.formatSize(total));
                        holder.sizeView.setText(size);

                        // Calculate size for the progress bar
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.usageBar.getLayoutParams();
                        // The weight is the used share as a whole percent by long division, e.g.
                        // 30 GB used of 120 GB gives 25; a zero total gives 0 instead of dividing
                        // by zero.
                        params.weight = total == 0 ? 0 : 100 * used / total;
                        holder.usageBar.setLayoutParams(params);

                    }
                }
            }
        }
    }

    /**
     * Receives row clicks with the holder and the position recorded at its last bind.
     */
    public interface OnItemClickListener {
        void onItemClick(ViewHolder viewHolder, int i);
    }

    /**
     * Holders capture the listener when onCreateViewHolder creates them, so it must be set before
     * rows are created to reach them.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Modes 0 and 1 sort by name, 2 and 3 by size, and 4 and 5 by subtitle; even modes are
     * ascending and odd ones descending. Any other value orders by name only, and the mode takes
     * effect at the next sort.
     */
    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    public void setTintColor(int color) {
        tintColor = color;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    /**
     * Re-sorts the current items in place with the new mode.
     */
    public void sortBy(int mode) {
        setSortMode(mode);
        sortItems(items);
    }

    /**
     * Works only in multiple mode with a filter. SELECT_ALL or SELECT_NONE sets the flag on every
     * item matching filterType when the state actually changes; SELECT_NOT_ALL changes nothing.
     */
    public void applySelection(final SelectionState mode) {
        if ( !(selectMode == SelectionMode.MULTIPLE && filterType != PathType.NONE) ) {
            return;
        }

        // Blocks updateSelectionState during the bulk change; the state is set directly below
        // instead.
        selectionEnabled = false;

        boolean doSelection = false;
        switch (mode) {
            case SELECT_ALL:
                doSelection = selectionState != SelectionState.SELECT_ALL;
                break;
            case SELECT_NONE:
                doSelection = selectionState != SelectionState.SELECT_NONE;
                break;
            default:
                break;
        }

        if (doSelection) {
            boolean flag = mode != SelectionState.SELECT_NONE;
            for (FileItem f : items) {
                if (f != null && ((f.isFile() && filterType == PathType.FILE) ||
                        ((f.isStorage() || f.isDirectory()) && filterType == PathType.DIR))) {
                    f.setSelected(flag);
                }
            }

            selectionState = mode;
            if (selectionListener != null)
                selectionListener.onSelectionChanged(mode);
        }
        selectionEnabled = true;
        log.debug("Selection mode: " + selectionState);
    }

    public void onSelectionCleared() {
    }

    /**
     * Forwards to the onSelectionCleared hook; loadPath calls it before each load.
     */
    public void clearSelectionState() {
        onSelectionCleared();
    }

    // Reimplemented: RecyclerView.Adapter
    public int getItemCount() {
        return items.size();
    }

    // Reimplemented: RecyclerView.Adapter
    public long getItemId(int position) {
        // The id is the row position, so a file gets a different id after a sort or reload that
        // moves it.
        return (long) position;
    }

    // Toggles the selection of the item at the given position and updates its visible check box
    public void toggleSelection(RecyclerView recyclerView, int position) {
        // Only in multiple mode with a filter. The flag is flipped first; if the row is on screen
        // its check box is set to match, which normally fires its check listener and runs
        // updateSelectionState. An off-screen row only changes its flag and shows the change at
        // its next bind.
        if (selectMode == SelectionMode.MULTIPLE && filterType != PathType.NONE) {
            FileItem item = items.get(position);
            if (item != null) {
                item.setSelected(!item.isSelected());
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                if (viewHolder != null) {
                    CompoundButton checkBox = viewHolder.itemView.findViewById(R.id.checkbox);
                    if (checkBox != null) {
                        checkBox.setChecked(item.isSelected());
                    }
                }
            }
        }
    }

    // Reimplemented: RecyclerView.Adapter
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Rows are inflated without a parent and get the click listener that is current at
        // creation time.
        ViewHolder vh = new ViewHolder(inflater.inflate(rowLayoutRes, null));
        vh.setClickListener(listener);
        return vh;
    }

    /**
     * Caches the row's child views once and forwards row clicks, with the last bound position, to
     * the click listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AppCompatImageView icon;
        TextView nameView;
        TextView sizeView;
        ViewGroup storageInfo;
        View usageBar;
        ViewGroup rowDivider;

        ViewGroup subtitleContainer;
        TextView subtitle;
        TextView dateView;
        ViewGroup badgeContainer;
        CheckBox checkBox;
        View selectArea;

        public int position;
        private OnItemClickListener clickListener;

        ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = itemLayoutView.getContext().getTheme();
            // Resolves the theme's selectable background so rows show the standard touch feedback.
            theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            itemLayoutView.setBackgroundResource(typedValue.resourceId);

            icon = itemLayoutView.findViewById(R.id.icon);
            nameView    = itemLayoutView.findViewById(R.id.name);
            sizeView    = itemLayoutView.findViewById(R.id.size);
            storageInfo = itemLayoutView.findViewById(R.id.storage_info);
            usageBar    = itemLayoutView.findViewById(R.id.usage_bar);
            rowDivider  = itemLayoutView.findViewById(R.id.divider);

            subtitleContainer = itemLayoutView.findViewById(R.id.subtitle_container);
            subtitle    = itemLayoutView.findViewById(R.id.subtitle);
            dateView    = itemLayoutView.findViewById(R.id.date);
            badgeContainer = itemLayoutView.findViewById(R.id.badge);
            checkBox    = itemLayoutView.findViewById(R.id.checkbox);
            selectArea  = itemLayoutView.findViewById(R.id.select_area);

            itemLayoutView.setOnClickListener(this);
        }

        void setClickListener(OnItemClickListener listener) {
            clickListener = listener;
        }

        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(this, this.position);
            }
        }
    }

    private static final int rowLayoutRes = R.layout.item_file;

    /**
     * The scroll position to restore after navigateUp, or 0 when no position was saved.
     */
    public int getRestoreIndex() {
        return restoreIndex;
    }

    public FileItem getItem(int locationOrPosition) {
        return items.get(locationOrPosition);
    }
}
