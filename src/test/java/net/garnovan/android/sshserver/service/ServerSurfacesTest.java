/*
 * Checks the ways the server is driven from outside the app screens. These are broadcasts for
 * boot, power and Wi-Fi, the notification's stop action, the quick settings tile, a home screen
 * widget, network interfaces, port 22 forwarding and user removal. Each test starts from setUp,
 * which stores user alice before AppHost.startService so the service knows her. tearDown destroys
 * the service so it does not outlive the test. Broadcasts go straight to the receiver, and the
 * service starts it requests are then handed to the service by AppHost.
 */
package net.garnovan.android.sshserver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import com.jcraft.jsch.JSchException;

import app.broadcast.BroadcastManager;
import app.model.User;
import app.network.NetworkInterfaceInfo;
import app.source.UserSource;
import app.ssh.NativePortForwarder;
import app.util.PersistentUriStore;
import net.garnovan.android.sshserver.AppHost;
import net.garnovan.android.sshserver.PrefKeys;
import net.garnovan.android.sshserver.R;
import net.garnovan.android.sshserver.receivers.CustomBroadcastReceiver;
import net.garnovan.android.sshserver.widgets.ControllerWidget3x1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServerSurfacesTest {

    private SshService service;
    /**
     * Receives broadcasts by direct onReceive calls rather than through registration.
     */
    private final CustomBroadcastReceiver receiver = new CustomBroadcastReceiver();

    @Before
    public void setUp() {
        AppHost.addUser("alice", "secret");
        service = AppHost.startService();
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /**
     * The receiver only requests a service start, so the queued intents must be delivered for the
     * service to act.
     */
    private void receive(String action) {
        receiver.onReceive(AppHost.app(), new Intent(action));
        AppHost.deliverStartedIntents(service);
    }

    @Test
    public void theNotificationsStopActionStopsTheServer() throws Exception {
        AppHost.startServer(service);
        assertTrue(service.isServerRunning());
        // A running server is shown as a foreground notification with id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        receive(CustomBroadcastReceiver.ACTION_STOP_SERVER);
        assertFalse(service.isServerRunning());
    }

    @Test
    public void bootAndPowerStartTheServerOnlyWithTheirSettingOn() {
        // A random port from 40000 to 59999 for the servers these broadcasts start.
        PersistentUriStore.putInt(AppHost.app(), "garnovan.sshserver.SshPort", 40000 + (int) (Math.random() * 20000), true);
        receive(Intent.ACTION_POWER_CONNECTED);
        // Boot is received without delivering, so the queue can be checked for nothing started.
        // The earlier power-connected broadcast was drained by receive.
        receiver.onReceive(AppHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull("boot starts nothing with its switch off", shadowOf(AppHost.app()).getNextStartedService());
        assertFalse(service.isServerRunning());

        PersistentUriStore.putBoolean(AppHost.app(), "garnovan.sshserver.StartOnBoot", true);
        receive(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(service.isServerRunning());

        receive(Intent.ACTION_POWER_DISCONNECTED);
        // Power disconnection stops the server only once StartOnPowerDisconnected is on.
        assertTrue("the stop setting is off", service.isServerRunning());
        PersistentUriStore.putBoolean(AppHost.app(), "garnovan.sshserver.StartOnPowerDisconnected", true);
        receive(Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(service.isServerRunning());

        PersistentUriStore.putBoolean(AppHost.app(), "garnovan.sshserver.StartOnPowerConnected", true);
        receive(Intent.ACTION_POWER_CONNECTED);
        assertTrue(service.isServerRunning());
    }

    @Test
    public void savedWifiNetworksStartAndStopTheServer() {
        PersistentUriStore.putInt(AppHost.app(), "garnovan.sshserver.SshPort", 40000 + (int) (Math.random() * 20000), true);
        // home is saved both for starting on connect and for stopping on disconnect.
        PersistentUriStore.putStrings(AppHost.app(), "garnovan.sshserver.SaveWifiList", java.util.Set.of("home"), true);
        PersistentUriStore.putStrings(AppHost.app(), "garnovan.sshserver.SaveWifiDisconnectedList", java.util.Set.of("home"), true);
        // SSIDs are given in quotes, as the platform's network extra info gives them.
        wifi(NetworkInfo.DetailedState.CONNECTED, "\"home\"");
        assertFalse("detection is off", service.isServerRunning());
        PersistentUriStore.putBoolean(AppHost.app(), PrefKeys.START_ON_WIFI_DETECTED, true);
        // With detection on, a network that is not saved must still not start the server.
        wifi(NetworkInfo.DetailedState.CONNECTED, "\"cafe\"");
        assertFalse(service.isServerRunning());
        wifi(NetworkInfo.DetailedState.CONNECTED, "\"home\"");
        assertTrue(service.isServerRunning());
        wifi(NetworkInfo.DetailedState.DISCONNECTED, "\"home\"");
        assertFalse(service.isServerRunning());
    }

    private void wifi(NetworkInfo.DetailedState state, String ssid) {
        // The info is available in every case, and it reports connected only for the CONNECTED
        // state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED);
        info.setExtraInfo(ssid);
        receiver.onReceive(AppHost.app(), new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        AppHost.deliverStartedIntents(service);
    }

    @Test
    public void theTileAndAWidgetFollowTheServer() throws Exception {
        // Declared active, so that the service may ask for its tile to be refreshed.
        assertTrue(AppHost.app().getPackageManager().getServiceInfo(new ComponentName(AppHost.app(), QuickTileService.class),
                PackageManager.GET_META_DATA).metaData.getBoolean("android.service.quicksettings.ACTIVE_TILE"));
        QuickTileService tile = Robolectric.buildService(QuickTileService.class).create().get();
        AppWidgetManager widgets = AppWidgetManager.getInstance(AppHost.app());
        // Creates a widget instance of ControllerWidget3x1, so the widget's updates have a view to
        // change.
        int widgetId = shadowOf(widgets).createWidget(ControllerWidget3x1.class, R.layout.widget_controller_3x1);

        int port = AppHost.startServer(service);
        // The tile's state changes only after its started intents are delivered to it.
        deliverTo(tile);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        TextView status = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_status);
        assertEquals("SSH server running on port " + port, status.getText().toString());

        // Stopping goes through the Event.ServerStop extra directly, not through a broadcast.
        service.onStartCommand(new Intent().putExtra("Event.ServerStop", ""), 0, 0);
        AppHost.idle();
        deliverTo(tile);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        status = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_status);
        assertEquals("The server is not running", status.getText().toString());
    }

    @Test
    public void anInterfaceChosenWhileDownAcceptsConnectionsOnceItIsUp() throws Exception {
        // Uses the first interface NetworkTools reports, whose address the last login targets.
        NetworkInterfaceInfo iface = UserSource.NetworkTools.getInterfaces().get(0);
        // The service has not seen the interface yet, as when it is down.
        ReflectionHelpers.<java.util.Map<?, ?>>getField(service, "ifaceStates").clear();
        PersistentUriStore.putStrings(AppHost.app(), "garnovan.sshserver.Interfaces", java.util.Set.of(iface.getName()), true);
        // Applies the saved interface choice while the service does not know the interface.
        service.updateInterfaceStates(true);
        // It comes up.
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        Thread.sleep(300);
        int port = AppHost.startServer(service);
        // Logging in on the interface's own address shows the server accepts connections there.
        AppHost.login("alice", "secret", iface.getAddress(), port).disconnect();
    }

    @Test
    public void port22ThatCannotBeOpenedIsReportedAndTheServerStaysOnItsPort() throws Exception {
        int port = AppHost.startServer(service);
        User stranger = new User();
        stranger.setUsername("stranger");
        stranger.setPassword("not-a-password");
        java.util.List<String> results = new java.util.ArrayList<>();
        // Asks to forward port 22 to the server's port for a user who does not exist. The callback
        // records whether it worked and its error.
        new NativePortForwarder(22, port, stranger, 60000, (ok, error) -> results.add(ok + " " + error));
        // Polls up to 150 times at 100 ms, about 15 seconds, until the callback reports.
        for (int i = 0; i < 150 && results.isEmpty(); i++) {
            Thread.sleep(100);
            AppHost.idle();
        }
        // The first report must be a failure, while the server keeps running on the same port and
        // still lets alice in.
        assertTrue(results.toString(), results.get(0).startsWith("false "));
        assertTrue(service.isServerRunning());
        assertEquals(port, service.getActivePort());
        AppHost.login("alice", "secret", port).disconnect();
    }

    @Test
    public void aRemovedUserCanNoLongerLogIn() throws Exception {
        int port = AppHost.startServer(service);
        AppHost.login("alice", "secret", port).disconnect();
        // The user-changed event naming alice as removed must make the running server refuse her
        // password.
        BroadcastManager.getInstance(AppHost.app()).send(new Intent("Event.UserChanged").putExtra("Event.UserRemoved", "alice"));
        AppHost.idle();
        try {
            AppHost.login("alice", "secret", port).disconnect();
            fail("a removed user logged in");
        } catch (JSchException expected) {
            assertTrue(expected.getMessage().contains("Auth fail"));
        }
    }

    /**
     * Like AppHost.deliverStartedIntents, but for QuickTileService. It drains the whole queue and
     * drops intents for other services.
     */
    private static void deliverTo(QuickTileService tile) {
        Intent intent;
        while ((intent = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            if (QuickTileService.class.getName().equals(intent.getComponent().getClassName())) {
                tile.onStartCommand(intent, 0, 0);
            }
        }
    }

}
