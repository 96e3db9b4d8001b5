/*
 * Tracks connectivity for any number of listeners. The first addListener registers one broadcast
 * receiver for connectivity changes, and removing the last listener unregisters it. Each broadcast
 * becomes a NetworkChangeEvent sent to every listener; a newly added listener first receives an
 * event, posted to the main thread, that always carries connected as true. NetworkTools creates
 * instances and lists the device's IPv4 addresses.
 */
package app.source;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.network.NetworkInterfaceInfo;

/**
 * Watches the device's connectivity and tells its listeners of every change; a listener is also
 * told once, right after it is added, so it can read the current state.
 */
public class UserSource {

    public interface NetworkStateListener {
        void onNetworkStateChanged(NetworkChangeEvent event);
    }

    /**
     * Carries only whether any connectivity exists, not which network.
     */
    public static class NetworkChangeEvent {
        public final boolean connected;

        NetworkChangeEvent(boolean connected) {
            this.connected = connected;
        }
    }

    public static final class NetworkTools {

        private NetworkTools() {
        }

        /**
         * The only way to get an instance, since the constructor is private.
         */
        public static UserSource create(Context context) {
            return new UserSource(context);
        }

        /**
         * The IPv4 addresses of the interfaces that are up, loopback left out.
         */
        public static List<NetworkInterfaceInfo> getInterfaces() {
            // Stays empty when no interface is up; an exception ends the scan but keeps the
            // addresses gathered so far.
            List<NetworkInterfaceInfo> list = new ArrayList<>();
            try {
                for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!iface.isUp() || iface.isLoopback()) {
                        continue;
                    }
                    for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                        // IPv6 addresses are skipped, so an interface with only IPv6 gives no
                        // entry.
                        if (address instanceof Inet4Address) {
                            list.add(new NetworkInterfaceInfo(address.getHostAddress(), iface.getName()));
                        }
                    }
                }
            } catch (SocketException | NullPointerException e) {
                // no interfaces can be read
            }
            return list;
        }
    }

    private final Context context;
    /**
     * Copy-on-write lets notifyListeners iterate while listeners are added or removed.
     */
    private final List<NetworkStateListener> listeners = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_NO_CONNECTIVITY is true when no network remains, so connected is its inverse;
            // a broadcast without the extra counts as connected.
            notifyListeners(new NetworkChangeEvent(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)));
        }
    };

    private UserSource(Context context) {
        // The application context outlives any activity, so the receiver registered here holds no
        // activity.
        this.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public void addListener(NetworkStateListener listener) {
        // Tested before adding, so an empty list means this is the first listener and the receiver
        // is not yet registered.
        if (listeners.isEmpty()) {
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        listeners.add(listener);
        // Queued on the main thread rather than delivered inside this call.
        new Handler(Looper.getMainLooper()).post(() -> listener.onNetworkStateChanged(new NetworkChangeEvent(true)));
    }

    public void removeListener(NetworkStateListener listener) {
        // Unregisters only when a listener was actually removed and no other is left; removing an
        // unknown listener does nothing.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            context.unregisterReceiver(receiver);
        }
    }

    private void notifyListeners(NetworkChangeEvent event) {
        // Runs on the thread that delivers the broadcast, which for a receiver registered without
        // a handler is the main thread.
        for (NetworkStateListener listener : listeners) {
            listener.onNetworkStateChanged(event);
        }
    }
}
