/*
 * Maps incoming broadcasts to intents for SshService. Each case checks a stored flag through
 * PersistentUriStore, then sends an event extra either through a foreground start or through a
 * plain start. Boot, power connected, hotspot enabled and listed Wi-Fi connections start the
 * service; the notification stop action, power disconnected and listed Wi-Fi disconnections stop
 * it. Power and Wi-Fi use one extra key for both directions, with true for start and false for
 * stop.
 */
package net.garnovan.android.sshserver.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import java.util.Set;

import app.util.PersistentUriStore;
import helpers.SsidParser;
import net.garnovan.android.sshserver.PrefKeys;
import net.garnovan.android.sshserver.service.SshService;

/**
 * Turns the notification's stop action and the system's events into the service's events, as the
 * automation settings say.
 */
public class CustomBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_STOP_SERVER = "net.garnovan.android.sshserver.STOP_SERVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast without an action is ignored.
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_STOP_SERVER:
                // The stop from the notification checks no setting.
                stop(context, new Intent(context, SshService.class).putExtra("Event.ServerStop", ""));
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                if (PersistentUriStore.isEnabled(context, "garnovan.sshserver.StartOnBoot")) {
                    start(context, new Intent(context, SshService.class).putExtra("Event.ServiceStartOnBoot", ""));
                }
                break;
            case Intent.ACTION_POWER_CONNECTED:
                if (PersistentUriStore.isEnabled(context, "garnovan.sshserver.StartOnPowerConnected")) {
                    // Connect and disconnect share this extra key; the boolean carries the
                    // direction.
                    start(context, new Intent(context, SshService.class).putExtra("Event.ServiceStartOnPower", true));
                }
                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                // The flag key is read as named; when it is set, a disconnect sends the false
                // value through a plain start.
                if (PersistentUriStore.isEnabled(context, "garnovan.sshserver.StartOnPowerDisconnected")) {
                    stop(context, new Intent(context, SshService.class).putExtra("Event.ServiceStartOnPower", false));
                }
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                onWifiChanged(context, intent);
                break;
            // Needs both the enabled state and the setting. A missing extra reads as 0, which
            // never matches.
            case "android.net.wifi.WIFI_AP_STATE_CHANGED":
                // Only the last decimal digit counts: 13 and 3 both mean enabled.
                if (intent.getIntExtra("wifi_state", 0) % 10 == WifiManager.WIFI_STATE_ENABLED
                        && PersistentUriStore.isEnabled(context, "garnovan.sshserver.StartOnHotspotStarted")) {
                    start(context, new Intent(context, SshService.class).putExtra("Event.ServerStart", ""));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Connecting to a saved SSID starts the server; disconnecting from one saved for that stops it.
     */
    @SuppressWarnings("deprecation")
    private void onWifiChanged(Context context, Intent intent) {
        // Missing network info, or the Wi-Fi setting being off, ends handling before any SSID
        // parsing.
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info == null || !PersistentUriStore.isEnabled(context, PrefKeys.START_ON_WIFI_DETECTED)) {
            return;
        }
        String ssid = SsidParser.parse(info.getExtraInfo());
        // A null result from SsidParser ends handling, so neither list is consulted.
        if (ssid == null) {
            return;
        }
        // Connections and disconnections read separate SSID sets, so a network can start the
        // server without stopping it on leave. In-between states such as connecting match neither
        // branch.
        if (info.isConnected()) {
            Set<String> ssids = PersistentUriStore.getStringSet(context, "garnovan.sshserver.SaveWifiList");
            if (ssids.contains(ssid)) {
                start(context, new Intent(context, SshService.class).putExtra("Event.ServiceStartOnWifiDetected", true));
            }
        } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
            Set<String> ssids = PersistentUriStore.getStringSet(context, "garnovan.sshserver.SaveWifiDisconnectedList");
            if (ssids.contains(ssid)) {
                stop(context, new Intent(context, SshService.class).putExtra("Event.ServiceStartOnWifiDetected", false));
            }
        }
    }

    private static void start(Context context, Intent intent) {
        // ContextCompat uses startForegroundService from API 26, which allows a start from the
        // background but obliges the service to call startForeground soon after.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * A stop needs no foreground start: the service of a running server is in the foreground.
     */
    private static void stop(Context context, Intent intent) {
        context.startService(intent);
    }
}
