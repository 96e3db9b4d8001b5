/*
 * Builds one description string at init from the Build fields and the display size in pixels.
 * getDescription returns null before init, and the size keeps the orientation of that moment.
 */
package app.common;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * The device's model, Android release and screen, read once as the app starts.
 */
public final class DeviceInfo {

    private static String description;

    private DeviceInfo() {
    }

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        description = Build.MANUFACTURER + " " + Build.MODEL + ", API " + Build.VERSION.SDK_INT
                + ", " + metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getDescription() {
        return description;
    }
}
