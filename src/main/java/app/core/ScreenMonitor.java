/*
 * A singleton receiver that keeps the screen state. init reads the state once from PowerManager
 * and then registers for the on and off broadcasts, which update it on each change. isScreenOn
 * returns false before init.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Knows whether the screen is on, from the moment it is initialised.
 */
public final class ScreenMonitor extends BroadcastReceiver {

    private static final ScreenMonitor INSTANCE = new ScreenMonitor();

    private boolean screenOn;

    private ScreenMonitor() {
    }

    public static ScreenMonitor getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The broadcasts report only changes, so the starting state is read here. Without a
        // PowerManager the screen is taken as on.
        screenOn = powerManager == null || powerManager.isInteractive();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.getApplicationContext().registerReceiver(this, filter);
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
    }
}
