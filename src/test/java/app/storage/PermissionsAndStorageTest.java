/*
 * Covers the permission setup dialog and the storage volume list under Robolectric. setUp starts
 * the service and brings up the main activity, which hosts the dialog and scopes the
 * PermissionSetupViewModel whose result the dialog publishes. The dialog tests grant or deny
 * permissions on the application's shadow, show the dialog through show() and read the outcome
 * with result(). The storage test fakes a removable volume, its space and a saved tree URI, then
 * reads by reflection what StorageViewModel built from them.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.model.VolumeInfo;
import net.garnovan.android.sshserver.AppHost;
import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.support.ui.permissionsetup.PermissionSetupDialog;
import permissions.PermissionSetupItem;
import permissions.PermissionSetupViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionsAndStorageTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        AppHost.startService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idling after show lets the fragment transaction and the dialog's first permission check run,
     * so isAdded then reflects whether anything was left to ask for.
     */
    private PermissionSetupDialog show(List<PermissionSetupItem> items) {
        PermissionSetupDialog dialog = new PermissionSetupDialog();
        dialog.setItems(items, true);
        dialog.show(activity.getSupportFragmentManager(), "permissions");
        AppHost.idle();
        return dialog;
    }

    /**
     * Two items: storage reading with the last flag false and notifications with it true. The
     * tests below treat the first as required and the second as optional, and the labels double as
     * the message of the refusal alert.
     */
    private static List<PermissionSetupItem> items() {
        return Arrays.asList(
                new PermissionSetupItem(Manifest.permission.READ_EXTERNAL_STORAGE, "Files", null, null, null, false),
                new PermissionSetupItem(Manifest.permission.POST_NOTIFICATIONS, "Notifications", null, null, null, true));
    }

    /**
     * Reads the result from the activity-scoped model, the same instance the dialog writes to;
     * null means no result yet.
     */
    private Boolean result() {
        return new ViewModelProvider(activity).get(PermissionSetupViewModel.class).resultLiveData().getValue();
    }

    @Test
    public void nothingMissingFinishesAtOnce() {
        // Only the required permission is granted, so the dialog removes itself at once and
        // reports success; a missing optional permission does not keep it open.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionSetupDialog dialog = show(items());
        assertFalse(dialog.isAdded());
        assertEquals(Boolean.TRUE, result());
    }

    @Test
    public void requiredAndOptionalItemsAreSplit() {
        // Only the optional permission is granted here, so the missing required one keeps the
        // dialog up.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PermissionSetupDialog dialog = show(items());
        // The required item is still missing, so the dialog stays.
        assertTrue(dialog.isAdded());
        List<PermissionSetupItem> required = new ArrayList<>();
        List<PermissionSetupItem> optional = new ArrayList<>();
        // checkItems passes the missing required items to the first callback and the missing
        // optional ones to the second; both callbacks are Kotlin functions returning Unit.
        dialog.checkItems(activity, list -> {
            required.addAll(list);
            return kotlin.Unit.INSTANCE;
        }, list -> {
            optional.addAll(list);
            return kotlin.Unit.INSTANCE;
        });
        assertEquals(1, required.size());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, required.get(0).getPermission());
        assertTrue(optional.isEmpty());
        // Denying notifications again puts that item in the optional list on the next check, so
        // the split follows the live permission state, not the state when the dialog opened.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        optional.clear();
        dialog.checkItems(activity, list -> kotlin.Unit.INSTANCE, list -> {
            optional.addAll(list);
            return kotlin.Unit.INSTANCE;
        });
        assertEquals(1, optional.size());
    }

    @Test
    public void aGrantFinishesAndARefusalOffersTheSettings() {
        PermissionSetupDialog dialog = show(items());
        assertTrue(dialog.isAdded());
        // The request button asks only for the missing required permission; notifications, though
        // not granted either, are left out of the request.
        dialog.requireView().findViewById(net.garnovan.android.sshserver.R.id.permission_request_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // A denial opens an alert whose message is the item's label, while the setup dialog stays.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idle();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Files", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertTrue(dialog.isAdded());
        refused.dismiss();

        dialog.requireView().findViewById(net.garnovan.android.sshserver.R.id.permission_request_button).performClick();
        request = shadowOf(activity).getLastRequestedPermission();
        // The grant is made on the shadow before the result is delivered, so the dialog's own
        // check of the permission agrees with the reported result; with both in place, the dialog
        // closes and the result becomes true.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        assertFalse(dialog.isAdded());
        assertEquals(Boolean.TRUE, result());
    }

    @Test
    public void volumesAreListedWithSavedUrisAndTheirSpace() throws Exception {
        Application app = AppHost.app();
        // Without all-files access the saved tree URIs are what reaches a volume.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        File card = Files.createTempDirectory("card").toFile();
        StorageManager storage = app.getSystemService(StorageManager.class);
        // Any volumes already listed are removed, so the fake card is the only one.
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "SD card", UserHandle.getUserHandleForUid(0), "mounted")
                .setFsUuid("1234-ABCD").setIsRemovable(true).build());
        String tree = "content://com.android.externalstorage.documents/tree/1234-ABCD%3APhotos";
        // A saved entry is the volume's filesystem UUID, a newline, then the tree URI granted for
        // it; splitAtNewline returns null for a string with no newline.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("Pref.Uris", Collections.singleton("1234-ABCD\n" + tree)).commit();

        // Registers 1000 blocks in total, 300 free and 250 available. The expected free space is
        // the 250 available blocks, so used is 1000 − 250 = 750 blocks, all counted in the
        // shadow's block size.
        ShadowStatFs.registerStats(card, 1000, 300, 250);

        StorageViewModel model = new StorageViewModel(app);
        model.loadVolumes(storage, null);
        // volumes and the byte counts are private, hence the reflection.
        List<VolumeInfo> volumes = ReflectionHelpers.getField(model, "volumes");
        assertEquals(1, volumes.size());
        VolumeInfo card1 = volumes.get(0);
        assertEquals("1234-ABCD", card1.getUuid());
        assertEquals(Uri.parse(tree), card1.getUri());
        // The label is the tree's document id with the escaped colon decoded.
        assertEquals("1234-ABCD:Photos", ReflectionHelpers.getField(card1, "label"));
        long total = ReflectionHelpers.getField(card1, "totalBytes");
        long free = ReflectionHelpers.getField(card1, "freeBytes");
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, total);
        assertEquals(250L * ShadowStatFs.BLOCK_SIZE, free);
        assertEquals(750L * ShadowStatFs.BLOCK_SIZE, (long) ReflectionHelpers.getField(card1, "usedBytes"));
        assertNull(VolumeInfo.LineSplitter.splitAtNewline("no newline"));

        // A URI removed from the settings no longer reaches the volume.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("Pref.Uris", Collections.emptySet()).commit();
        // The list fetched before this reload is read again, so the check relies on loadVolumes
        // updating that same list or its entries rather than replacing the field.
        model.loadVolumes(storage, null);
        assertNull(volumes.get(0).getUri());
    }
}
