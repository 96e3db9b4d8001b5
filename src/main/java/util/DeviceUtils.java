/*
 * Detects a television by asking the package manager for the leanback system feature, which TV
 * devices declare.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * True on a television, which has no touch screen and no working folder picker.
     */
    public static boolean isAndroidTv(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
