/*
 * Base for activities that must report the ad-free and paid states. It also relays each
 * configuration change to the fragments held directly by its support fragment manager.
 */
package support;

import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ui.fragments.BaseFragment;

/**
 * The app's activities: they tell whether ads are off and whether the paid version is unlocked,
 * and pass configuration changes on to their screens.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract boolean isAdFree();

    public abstract boolean isPaidVersion();

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the top-level fragments of this manager are visited. Child fragments, and fragments
        // that are not a BaseFragment, get no onConfigChanged call.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onConfigChanged();
            }
        }
    }
}
