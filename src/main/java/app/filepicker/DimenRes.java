/*
 * Holds the file icon height and width dimension resource IDs, set once when the class loads.
 */
package app.filepicker;

import net.garnovan.android.sshserver.R;

public final class DimenRes {
    public static final int iconHeightRes;
    public static final int iconWidthRes;

    static {
        iconHeightRes = R.dimen.file_icon_height;
        iconWidthRes = R.dimen.file_icon_width;
    }
}
