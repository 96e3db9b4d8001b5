/*
 * Checks the first screen and the permission prompt when all-files access is refused. The AppOps
 * mode is set before the service and activity start, so both see the access as missing. The
 * activity is built inside try-with-resources, so its controller is closed at the end. The
 * PermissionSetupDialog's checkItems then sorts the missing permissions into a required list and
 * an optional list through two callbacks.
 */
package net.garnovan.android.sshserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import app.home.HomeFragment;
import kotlin.Unit;
import net.garnovan.android.support.ui.permissionsetup.PermissionSetupDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheHomePageAndAsksForTheAccessThatSftpNeeds() {
        MainApplication app = AppHost.app();
        // MODE_ERRORED for this app's uid and package makes MANAGE_EXTERNAL_STORAGE read as not
        // granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        AppHost.startService();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.page_container) instanceof HomeFragment);
            // The dialog is found in the activity's fragment manager under its full class name.
            PermissionSetupDialog permissions = (PermissionSetupDialog) activity.getSupportFragmentManager()
                    .findFragmentByTag(PermissionSetupDialog.class.getName());
            assertTrue(permissions.isAdded());
            List<String> required = new ArrayList<>();
            List<String> optional = new ArrayList<>();
            // The first callback receives the required items and the second the optional ones.
            // Each returns Unit.INSTANCE because the callbacks are Kotlin functions returning
            // Unit.
            permissions.checkItems(activity, list -> {
                list.forEach(item -> required.add(item.getPermission()));
                return Unit.INSTANCE;
            }, list -> {
                list.forEach(item -> optional.add(item.getPermission()));
                return Unit.INSTANCE;
            });
            // All-files access must be the only required item, and the notification permission the
            // only optional one.
            assertEquals(List.of(Manifest.permission.MANAGE_EXTERNAL_STORAGE), required);
            assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), optional);
        }
    }
}
