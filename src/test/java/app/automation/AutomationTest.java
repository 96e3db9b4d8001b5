/*
 * Drives MainActivity under Robolectric to check the automation sheet. The switches must persist
 * through PersistentUriStore, and the night-mode and host-key spinners must take effect. The Wi-Fi
 * switch must need the location permission, the boot button must list the registered settings
 * screens, and the keep-running dialog must handle battery optimization and the wake lock. Each
 * test starts from the fresh service and activity built in setUp. openAutomation reaches the sheet
 * by clicking its entry on the home screen and looking the dialog up by its class-name tag.
 * AppHost.idle follows each click so queued work runs before the asserts.
 */
package app.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import app.util.PersistentUriStore;
import net.garnovan.android.sshserver.AppHost;
import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.PrefKeys;
import net.garnovan.android.sshserver.R;
import net.garnovan.android.sshserver.service.SshService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The automation and keep-running sheets, opened from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomationTest {

    private SshService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Seeds the login, with its password, that hostKeyType uses.
        AppHost.addUser("alice", "secret");
        service = AppHost.startService();
        // setup drives the activity through create, start and resume, so its views exist for
        // findViewById.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Ends the activity's lifecycle and then destroys the service, so neither outlives the
        // test.
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    private Fragment home() {
        // The home screen is whichever fragment currently fills page_container; the sheet is its
        // child, so lookups go through the home fragment's child manager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
    }

    private View openAutomation() {
        activity.findViewById(R.id.view_group_automation_more_settings).performClick();
        AppHost.idle();
        // requireView throws if the dialog has no view yet, which is why the queue is idled first.
        return home().getChildFragmentManager().findFragmentByTag(AutomationMoreSettingsDialog.class.getName()).requireView();
    }

    /**
     * Registers a stand-alone activity with Robolectric's package manager so that intent
     * resolution and the app's own queries can find it.
     */
    private static void addActivity(String packageName, String className) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = className;
        shadowOf(AppHost.app().getPackageManager()).addOrUpdateActivity(info);
    }

    @Test
    public void eachSwitchIsSavedAndReadBack() {
        // switches and keys are parallel arrays: clicking the switch at index i must store true
        // under garnovan.sshserver. followed by keys[i].
        int[] switches = {R.id.sw_auto_start_on_app_start, R.id.sw_auto_start_on_boot, R.id.sw_auto_start_on_hotspot_started,
                R.id.sw_auto_start_on_hotspot_stopped, R.id.sw_auto_start_on_power_connected, R.id.sw_auto_stop_on_power_disconnected};
        String[] keys = {"StartOnAppStarts", "StartOnBoot", "StartOnHotspotStarted", "StopOnHotspotStopped",
                "StartOnPowerConnected", "StartOnPowerDisconnected"};
        View sheet = openAutomation();
        for (int i = 0; i < switches.length; i++) {
            // Each switch is expected to start off, so a single click turns it on.
            sheet.findViewById(switches[i]).performClick();
            assertTrue(keys[i], PersistentUriStore.getBoolean(activity, "garnovan.sshserver." + keys[i]));
        }
        // Removing the sheet with commitNow discards it at once, so the next openAutomation builds
        // a new view that must read the saved values back.
        home().getChildFragmentManager().findFragmentByTag(AutomationMoreSettingsDialog.class.getName())
                .getParentFragmentManager().beginTransaction()
                .remove(home().getChildFragmentManager().findFragmentByTag(AutomationMoreSettingsDialog.class.getName())).commitNow();
        sheet = openAutomation();
        for (int id : switches) {
            assertTrue(((SwitchMaterial) sheet.findViewById(id)).isChecked());
        }
    }

    @Test
    public void nightModeIsSavedAndApplied() {
        Spinner spinner = openAutomation().findViewById(R.id.spinner_night_mode);
        // Position 3 must map both to the stored value 3 and to MODE_NIGHT_YES, so reordering the
        // spinner's entries breaks this test.
        spinner.setSelection(3);
        AppHost.idle();
        // The default -1 makes an unsaved value fail the check instead of matching.
        assertEquals(3, PersistentUriStore.getInt(activity, "Pref.NightMode", -1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void theHostKeyChoiceChangesTheKeyOnTheNextStart() throws Exception {
        int port = AppHost.startServer(service);
        // With the default choice, the server presents an ECDSA key.
        assertEquals("ecdsa-sha2-nistp256", hostKeyType(port));
        Spinner spinner = openAutomation().findViewById(R.id.spinner_host_key);
        // Position 0 selects the file sshdserver_ca_cert.pub. The new key shows only after the
        // stop and the fresh start that follow.
        spinner.setSelection(0);
        AppHost.idle();
        assertEquals("sshdserver_ca_cert.pub", PersistentUriStore.getString(activity, "garnovan.sshserver.HostKeyFilename", null));
        // An intent carrying the Event.ServerStop extra is how this test stops the running server.
        service.onStartCommand(new Intent().putExtra("Event.ServerStop", ""), 0, 0);
        port = AppHost.startServer(service);
        assertEquals("ssh-rsa", hostKeyType(port));
    }

    private static String hostKeyType(int port) throws Exception {
        Session session = new JSch().getSession("alice", "127.0.0.1", port);
        // Host key checking is off so that an unknown host key does not fail the connect.
        session.setConfig("StrictHostKeyChecking", "no");
        // The client accepts both types with ECDSA first, so the type it receives shows which key
        // the server offered.
        session.setConfig("server_host_key", "ecdsa-sha2-nistp256,ssh-rsa");
        session.setPassword("secret");
        session.connect(10000);
        String type = session.getHostKey().getType();
        session.disconnect();
        return type;
    }

    @Test
    public void theWifiSwitchStaysOffWithoutLocation() {
        View sheet = openAutomation();
        // Turning on Wi-Fi detection must request ACCESS_FINE_LOCATION, and the test then answers
        // that request as denied.
        sheet.findViewById(R.id.sw_auto_start_on_wifi_detected).performClick();
        AppHost.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idle();
        // A denial must leave both the stored flag and the switch off, and must explain why in a
        // toast.
        assertFalse(PersistentUriStore.getBoolean(activity, PrefKeys.START_ON_WIFI_DETECTED));
        assertFalse(((SwitchMaterial) sheet.findViewById(R.id.sw_auto_start_on_wifi_detected)).isChecked());
        assertEquals("Without the location permission the Wi-Fi networks cannot be detected.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBootButtonListsTheMakersScreensAndOpensTheChosenOne() {
        // With no matching settings activity installed, the boot info button is hidden.
        assertEquals(View.GONE, openAutomation().findViewById(R.id.ib_auto_start_on_boot).getVisibility());
        addActivity("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        addActivity("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity");
        // The item clicked further down at position 1 must open the second activity added here, so
        // the intents are expected in the order they were registered.
        assertEquals(2, activity.getBootLaunchIntents().size());

        // The sheet is looked up again after the activities are registered.
        View sheet = openAutomation();
        sheet.findViewById(R.id.ib_auto_start_on_boot).performClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Fragment sheetFragment = home().getChildFragmentManager().findFragmentByTag(AutomationMoreSettingsDialog.class.getName());
        // A rotation recreates the list with the same screens.
        controller.recreate();
        // recreate replaces the activity, so the field must point to the new instance; the old
        // views and fragments are gone.
        activity = controller.get();
        AppHost.idle();
        sheetFragment = home().getChildFragmentManager().findFragmentByTag(AutomationMoreSettingsDialog.class.getName());
        // The list dialog is a child of the sheet, found by its class-name tag, and after
        // recreation it must still be present with its content.
        OpenIntentsDialog intents = (OpenIntentsDialog) sheetFragment.getChildFragmentManager().findFragmentByTag(OpenIntentsDialog.class.getName());
        GridView grid = intents.requireView().findViewById(R.id.grid_view_open_intents);
        // Clicking item 1 picks the second screen, and the started intent must target exactly that
        // component.
        grid.performItemClick(null, 1, 1);
        Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"), started.getComponent());
    }

    @Test
    public void theKeepRunningSheetHandlesBatteryAndWakeLock() throws Exception {
        AppHost.startServer(service);
        PowerManager power = activity.getSystemService(PowerManager.class);
        View sheet = openAutomation();
        sheet.findViewById(R.id.iv_android_12_battery_optimization).performClick();
        AppHost.idle();
        // The keep-running dialog sits in the activity's own fragment manager, not under the home
        // fragment.
        KeepServerRunningDialog keepRunning = (KeepServerRunningDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(KeepServerRunningDialog.class.getName());
        View view = keepRunning.requireView();
        // The settings activity needs both a registration and an intent filter with
        // CATEGORY_DEFAULT, because implicit intents for startActivity resolve only to activities
        // that declare that category.
        addActivity("com.android.settings", "com.android.settings.BatteryOptimization");
        android.content.IntentFilter filter = new android.content.IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.android.settings", "com.android.settings.BatteryOptimization"), filter);
        view.findViewById(R.id.button_battery_optimization).performClick();
        // getNextStartedActivity returns the intent the battery button started.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(AppHost.app()).getNextStartedActivity().getAction());

        ((ShadowPowerManager) shadowOf(power)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        // onResume is called by hand so the dialog reads the power state again; the button must
        // then be disabled because the app is already exempt.
        keepRunning.onResume();
        assertFalse(view.findViewById(R.id.button_battery_optimization).isEnabled());

        view.findViewById(R.id.sw_wake_lock).performClick();
        // The service sees the switch's effect only once AppHost delivers the intents started so
        // far; after that, the latest wake lock must be held.
        AppHost.deliverStartedIntents(service);
        assertTrue(PersistentUriStore.getBoolean(activity, "garnovan.sshserver.WakeLock"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
