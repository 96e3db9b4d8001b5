package app.filepicker;

import net.garnovan.android.sshserver.R;

/**
 * The layouts of the picker and the purchase dialog.
 */
public final class R_layout {
    public static final int filePickerDialog = R.layout.fragment_dialog_file_picker;
    public static final int file_item = R.layout.item_file;
    public static final int iap_item = R.layout.item_iap;
    public static final int sortDialog = R.layout.fragment_dialog_sort;

    private R_layout() {
    }
}
