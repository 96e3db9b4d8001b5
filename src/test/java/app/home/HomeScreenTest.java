/*
 * Drives MainActivity's home screen against an SshService that AppHost starts, with one enabled
 * user added before each test. The launch and click helpers idle the main looper and then pass the
 * service the start intents the activity sent, so start and stop requests actually reach it. Tests
 * cover the start/stop control, the validation dialogs, settings saved in PersistentUriStore and
 * the auto-start flag. When the host has network interfaces, they also cover the address line, the
 * connect-hint dialog and a real SSH login over JSch.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import app.data.AppDatabase;
import app.model.User;
import app.network.NetworkInterfaceInfo;
import app.source.UserSource;
import app.util.PersistentUriStore;
import net.garnovan.android.sshserver.AppHost;
import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.R;
import net.garnovan.android.sshserver.service.SshService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home screen as the app shows it, with the service as the app binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Kept so tests can query server state directly and tearDown can call onDestroy.
     */
    private SshService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The user exists before the service starts, so starting the server finds an active user.
        AppHost.addUser("alice", "secret");
        service = AppHost.startService();
    }

    @After
    public void tearDown() {
        // controller is set only in launch, so every test must call launch before tearDown runs.
        // The activity is torn down first, then the service.
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Delivered after setup, so a start the activity sends while launching, as with
        // start-on-launch, reaches the service.
        AppHost.deliverStartedIntents(service);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
        AppHost.deliverStartedIntents(service);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only sets the text. The values are read when the start/stop button is clicked.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissed after reading so it does not stay over the screen for later clicks.
        dialog.dismiss();
        return message;
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for any free port. The socket closes on return so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void theControlStartsAndStopsTheServer() throws Exception {
        launch();
        // The warnings show while the app is not exempt from battery optimizations.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_view_keep_server_running_warning).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_view_automation_warning).getVisibility());
        // Marks the app's package as exempt. pause and resume make the activity re-check, after
        // which the automation warning is gone.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("net.garnovan.android.sshserver", true);
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.image_view_automation_warning).getVisibility());

        int port = freePort();
        type(R.id.edt_port, String.valueOf(port));
        click(R.id.button_start_stop);
        assertTrue(service.isServerRunning());
        assertEquals(port, service.getActivePort());
        // The port used is also saved under the SshPort key.
        assertEquals(port, PersistentUriStore.getInt(activity, "garnovan.sshserver.SshPort", -1));
        assertEquals("The server is running on:", text(R.id.tv_service_status));
        assertEquals("Stop server", text(R.id.button_start_stop));
        // The port field is locked while the server runs.
        assertFalse(activity.findViewById(R.id.edt_port).isEnabled());

        List<NetworkInterfaceInfo> interfaces = UserSource.NetworkTools.getInterfaces();
        if (!interfaces.isEmpty()) {
            TextView address = activity.findViewById(R.id.item_address_host);
            assertTrue(address.getText().toString().startsWith("ssh://" + interfaces.get(0).getAddress() + ":" + port));
            address.performClick();
            AppHost.idle();
            assertTrue(latestDialogMessage().contains("ssh -p " + port + " user@" + interfaces.get(0).getAddress()));
        }

        // The sessions list follows a login and its logout.
        RecyclerView sessions = activity.findViewById(R.id.rv_active_sessions);
        // Opens a real SSH session as the test user. Each sleep gives the service time to report
        // the login or logout before the list is read.
        Session session = AppHost.login("alice", "secret", port);
        Thread.sleep(300);
        AppHost.idle();
        assertEquals(1, sessions.getAdapter().getItemCount());
        session.disconnect();
        Thread.sleep(300);
        AppHost.idle();
        assertEquals(0, sessions.getAdapter().getItemCount());

        click(R.id.button_start_stop);
        assertFalse(service.isServerRunning());
        assertEquals("The server is not running", text(R.id.tv_service_status));
        assertTrue(activity.findViewById(R.id.edt_port).isEnabled());
    }

    @Test
    public void eachRefusalShowsItsMessage() {
        launch();
        // Each row holds a port, an idle timeout and the expected message. 80 is below 1024, 70000
        // is above 65535, abc is not a number, and 10 seconds is under the 30-second minimum with
        // a valid port 2222.
        String[][] cases = {
                {"80", "600", "Ports below 1024 are reserved. Choose a port from 1024 to 65535."},
                {"70000", "600", "Ports go up to 65535."},
                {"abc", "600", "The port must be a number."},
                {"2222", "10", "The idle timeout must be at least 30 seconds."},
        };
        for (String[] c : cases) {
            type(R.id.edt_port, c[0]);
            type(R.id.edt_idle_timeout, c[1]);
            click(R.id.button_start_stop);
            assertEquals(c[2], latestDialogMessage());
            // After every refusal the server stays stopped.
            assertFalse(service.isServerRunning());
        }
        // The port field still holds 2222 from the last case and the timeout is reset to 600. With
        // both valid, only the disabled sole user blocks the start.
        User alice = AppDatabase.getInstance().getUserByName("alice");
        alice.setEnabled(false);
        AppDatabase.getInstance().updateUser(alice);
        type(R.id.edt_idle_timeout, "600");
        click(R.id.button_start_stop);
        assertEquals("No user is active. Enable a user before starting the server.", latestDialogMessage());
    }

    @Test
    public void theInterfaceChoiceAndTheDisconnectSwitchAreSaved() throws Exception {
        launch();
        click(R.id.sw_detect_disconnect_signal);
        // The stored default is true, so one click on the switch must have saved false.
        assertFalse(PersistentUriStore.getBoolean(activity, "garnovan.sshserver.DetectDisconnectSignal", true));

        List<NetworkInterfaceInfo> interfaces = UserSource.NetworkTools.getInterfaces();
        click(R.id.button_interfaces);
        // Gives the interface list time to load before the choice dialog is read.
        Thread.sleep(500);
        AppHost.idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        if (!interfaces.isEmpty()) {
            // Selects the first interface and confirms. Its name is saved in the interface set and
            // shown as the label.
            choice.getListView().performItemClick(null, 0, 0);
            choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            assertTrue(PersistentUriStore.getStringSet(activity, "garnovan.sshserver.Interfaces").contains(interfaces.get(0).getName()));
            assertEquals(interfaces.get(0).getName(), text(R.id.tv_interfaces_value));
            click(R.id.button_interfaces);
            Thread.sleep(500);
            AppHost.idle();
            choice = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        // The neutral button clears the choice whether or not interfaces exist. It removes the key
        // and the label goes back to All.
        choice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        assertFalse(PersistentUriStore.contains(activity, "garnovan.sshserver.Interfaces"));
        assertEquals("All", text(R.id.tv_interfaces_value));
    }

    @Test
    public void startOnLaunchStartsTheServerWithTheApp() throws Exception {
        // Port and start flag are saved before launch, so the server runs with no click at all.
        PersistentUriStore.putInt(AppHost.app(), "garnovan.sshserver.SshPort", freePort(), true);
        PersistentUriStore.putBoolean(AppHost.app(), "garnovan.sshserver.StartOnAppStarts", true);
        launch();
        assertTrue(service.isServerRunning());
    }
}
