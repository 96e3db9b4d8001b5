/*
 * A static holder for the file picker's menu resource id, read as MenuRes.menuId.
 */
package app.filepicker;

import net.garnovan.android.sshserver.R;

/**
 * Holds the picker's menu resource id, fixed when the class initialises.
 */
public final class MenuRes {
    public static final int menuId;

    static {
        // Assigned once here; the field is final, so nothing can change it later.
        menuId = R.menu.menu_file_picker;
    }
}
