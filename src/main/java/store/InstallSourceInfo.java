package store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The store the app was installed from, and how to open an app's page there.
 */
public abstract class InstallSourceInfo {

    public enum StoreType {
        PLAY_STORE
    }

    public abstract String appPackageName();

    public abstract StoreType storeType();

    public void openAppPage(Activity activity, String appId) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
    }
}
