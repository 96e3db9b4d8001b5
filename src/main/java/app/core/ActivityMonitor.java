/*
 * A singleton lifecycle observer that tracks the resumed activity. init registers it with the
 * application; onActivityResumed records the activity and onActivityPaused clears it.
 * getResumedActivity therefore returns null between a pause and the next resume. The other
 * callbacks do nothing.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities and knows the one in front, if any.
 */
public final class ActivityMonitor implements Application.ActivityLifecycleCallbacks {

    private static final ActivityMonitor INSTANCE = new ActivityMonitor();

    /**
     * The activity is held weakly so a finished one can still be collected; get then returns null.
     */
    private WeakReference<Activity> resumed = new WeakReference<>(null);

    private ActivityMonitor() {
    }

    public static ActivityMonitor getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    public Activity getResumedActivity() {
        return resumed.get();
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        resumed = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // The record is cleared only when the paused activity is the recorded one, so a late pause
        // of another activity does not wipe the current one.
        if (resumed.get() == activity) {
            resumed = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
