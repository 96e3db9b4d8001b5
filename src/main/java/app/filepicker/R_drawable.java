package app.filepicker;

import net.garnovan.android.sshserver.R;

/**
 * The picker's icons.
 */
public final class R_drawable {
    public static final int back = R.drawable.ic_arrow_back_white_24dp;
    public static final int checkboxChecked = R.drawable.ic_check_box_white_24dp;
    public static final int checkboxIndeterminate = R.drawable.ic_indeterminate_check_box_white_24dp;
    public static final int checkboxUnchecked = R.drawable.ic_check_box_outline_blank_white_24dp;
    public static final int ic_file = R.drawable.ic_file;
    public static final int ic_folder = R.drawable.ic_folder;
    public static final int ic_storage = R.drawable.ic_storage;
    public static final int sortSelectedBackground = R.drawable.sort_selected_background;

    private R_drawable() {
    }
}
