/*
 * Exercises the users tab of MainActivity against a running SSH server, using JSch logins. It
 * covers creating a user, the edit dialog's validation warnings, access-path aliases, public-key
 * import, and the list's enable switch, delete confirmation and master-user rules. setUp seeds one
 * user with a password, starts the service and the server, builds the activity and selects tab 1.
 * The tests then act through the helpers below, which click a control, call AppHost.idle and find
 * fragments by their class-name tags.
 */
package app.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.broadcast.BroadcastManager;
import app.data.AppDatabase;
import app.dialog.FilePickerDialogFragment;
import app.model.User;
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
 * The users page and its create/edit dialog, with the server running.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    private SshService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The fragment showing the users tab; a test that switches tabs looks it up again, because the
     * container may then hold a new instance.
     */
    private Fragment page;
    /**
     * The port the server listens on, used by every SSH login in these tests.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        AppHost.addUser("alice", "secret");
        service = AppHost.startService();
        port = AppHost.startServer(service);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        AppHost.idle();
        page = activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    private RecyclerView list() {
        return page.requireView().findViewById(R.id.recycler_view_users);
    }

    private UserEditDialog openNewUser() {
        // The add button opens an empty UserEditDialog as a child of the page.
        page.requireView().findViewById(R.id.button_add_user).performClick();
        AppHost.idle();
        return (UserEditDialog) page.getChildFragmentManager().findFragmentByTag(UserEditDialog.class.getName());
    }

    private static void type(UserEditDialog dialog, int id, String text) {
        ((EditText) dialog.requireView().findViewById(id)).setText(text);
    }

    private static String save(UserEditDialog dialog) {
        MaterialToolbar toolbar = dialog.requireView().findViewById(R.id.toolbar_user_editing);
        // performIdentifierAction runs the toolbar's done item as if it had been tapped.
        toolbar.getMenu().performIdentifierAction(R.id.action_done, 0);
        AppHost.idle();
        View view = dialog.getView();
        // A dismissed dialog has no view, so null means the save went through; otherwise the
        // visible warning is returned.
        return view == null ? null : ((TextView) view.findViewById(R.id.text_view_user_editing_warning)).getText().toString();
    }

    private static String latestMessage() {
        // Reads the message of the newest dialog, which serves for both error alerts and
        // confirmations.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Opens the built-in picker from a dialog button, picks the named entries of the storage's
     * root folder and presses Done.
     */
    private static void pickInStorage(UserEditDialog dialog, int button, String folder, String... names) throws InterruptedException {
        dialog.requireView().findViewById(button).performClick();
        AppHost.idle();
        FilePickerDialogFragment picker = (FilePickerDialogFragment) dialog.getChildFragmentManager()
                .findFragmentByTag(FilePickerDialogFragment.class.getName());
        // Every navigation is followed by waitForRows so the new folder's rows exist before they
        // are read.
        RecyclerView rows = AppHost.waitForRows(picker);
        // Row 0 of the first list is the storage, and opening it reaches its root folder.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        rows = AppHost.waitForRows(picker);
        // A null folder picks straight from the root; otherwise the first row whose name matches
        // is opened, and the search stops there.
        if (folder != null) {
            for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                View row = rows.findViewHolderForAdapterPosition(i).itemView;
                if (folder.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                    row.performClick();
                    break;
                }
            }
            rows = AppHost.waitForRows(picker);
        }
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
            if (java.util.Arrays.asList(names).contains(name)) {
                // Selection goes through select_area because a click on the row itself opens the
                // entry, as with the folder above.
                row.findViewById(R.id.select_area).performClick();
            }
        }
        ((androidx.appcompat.widget.Toolbar) picker.requireView().findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_done, 0);
        AppHost.idle();
    }

    @Test
    public void aCreatedUserIsListedAndLogsIn() throws Exception {
        int before = list().getAdapter().getItemCount();
        UserEditDialog dialog = openNewUser();
        type(dialog, R.id.edit_text_user_editing_full_name, "Carol");
        // The username is typed with surrounding spaces and must be stored trimmed, since the user
        // is then found without them.
        type(dialog, R.id.edit_text_user_editing_username, " carol ");
        type(dialog, R.id.edit_text_user_editing_password, "pw");
        // A null result means the dialog closed after a successful save.
        assertNull(save(dialog));
        assertEquals(before + 1, list().getAdapter().getItemCount());
        User carol = AppDatabase.getInstance().getUserByName("carol");
        assertTrue(carol.isEnabled());
        // A new user gets a priority one higher than the seeded user's.
        assertEquals(AppDatabase.getInstance().getUserByName("alice").getPriority() + 1, carol.getPriority());

        // A password login over SSH must succeed against the running server.
        AppHost.login("carol", "pw", port).disconnect();
    }

    @Test
    public void eachInvalidEntryShowsItsWarning() {
        UserEditDialog dialog = openNewUser();
        // Each save reports only the first failing check. The order is name, username, username
        // characters, uniqueness, password, spaces in the password, then email once notification
        // is ticked. Each step fixes one field and expects the next warning.
        assertEquals("Enter a name.", save(dialog));
        type(dialog, R.id.edit_text_user_editing_full_name, "Dan");
        assertEquals("Enter a username.", save(dialog));
        type(dialog, R.id.edit_text_user_editing_username, "dan smith");
        // A space is outside the allowed character set, while dan.smith@home passes a few steps
        // later.
        assertEquals("A username may hold letters, digits, _, -, @ and . only.", save(dialog));
        type(dialog, R.id.edit_text_user_editing_username, "alice");
        assertEquals("This username is taken.", save(dialog));
        type(dialog, R.id.edit_text_user_editing_username, "dan.smith@home");
        assertEquals("Enter a password.", save(dialog));
        type(dialog, R.id.edit_text_user_editing_password, "a b");
        assertEquals("A password may not hold spaces.", save(dialog));
        type(dialog, R.id.edit_text_user_editing_password, "ab");
        // Ticking the notification box makes the email field subject to validation, so the invalid
        // address then blocks the save.
        dialog.requireView().findViewById(R.id.checkbox_user_editing_notification).performClick();
        type(dialog, R.id.edit_text_user_editing_email, "not-an-address");
        assertEquals("Enter a valid email address.", save(dialog));
        // Failed saves must leave no user stored.
        assertNull(AppDatabase.getInstance().getUserByName("dan.smith@home"));
    }

    @Test
    public void aliasesStayValidAndUnique() throws Exception {
        // Two folders named Music, one at the root and one under a, force an alias clash.
        File storage = Environment.getExternalStorageDirectory();
        assertTrue(new File(storage, "Music").mkdirs());
        assertTrue(new File(storage, "a/Music").mkdirs());
        UserEditDialog dialog = openNewUser();
        pickInStorage(dialog, R.id.button_user_editing_add_access_path, null, "Music");
        // A second folder of the same name gets a numbered alias.
        pickInStorage(dialog, R.id.button_user_editing_add_access_path, "a", "Music");
        ViewGroup paths = dialog.requireView().findViewById(R.id.group_user_editing_access_paths_wrapper);
        assertEquals(2, paths.getChildCount());
        View second = paths.getChildAt(1);
        // The second path gets a numbered suffix, so Music becomes Music-1.
        assertEquals("Alias: Music-1", ((TextView) second.findViewById(R.id.item_access_path_alias_value)).getText().toString());

        second.findViewById(R.id.item_access_path_alias_edit).performClick();
        AppHost.idle();
        AlertDialog aliasDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The alias editor's EditText is the first child of the AlertDialog's custom view frame.
        EditText alias = (EditText) ((ViewGroup) aliasDialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        alias.setText("a/b");
        aliasDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // A slash is one of the forbidden characters, so a/b is refused with this message.
        assertEquals("An alias may not be empty or hold \\ / : * ? \" < > |.", latestMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The error's button brings the alias editor back, making it the latest dialog again.
        AppHost.idle();
        aliasDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        alias = (EditText) ((ViewGroup) aliasDialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        alias.setText("Music");
        aliasDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Music is already the first path's alias, so reusing it is refused.
        assertEquals("Another access path has this alias.", latestMessage());
    }

    @Test
    public void keysAreImportedAndUnsupportedOnesReported() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // One file of two keys: each of them logs in.
        ByteArrayHolder twoKeys = new ByteArrayHolder();
        // An ECDSA 256 pair and an RSA 2048 pair are written into one buffer with the comments
        // laptop and desk, giving one file with two key lines.
        KeyPair[] pairs = {KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256), KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048)};
        pairs[0].writePublicKey(twoKeys, "laptop");
        pairs[1].writePublicKey(twoKeys, "desk");
        try (FileOutputStream out = new FileOutputStream(new File(storage, "id_ecdsa.pub"))) {
            out.write(twoKeys.toByteArray());
        }
        // A second file holds one ssh-ed25519 line, a type the import reports as unsupported while
        // still taking the first file's keys.
        Files.write(new File(storage, "id_ed25519.pub").toPath(),
                "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIBNhOqYAo9zM0B7Z/Ik3WNA4VxfY9lMD9OZ7nyxB4TLx phone\n".getBytes(StandardCharsets.UTF_8));
        UserEditDialog dialog = openNewUser();
        pickInStorage(dialog, R.id.button_user_editing_add_public_keys, null, "id_ecdsa.pub", "id_ed25519.pub");
        assertEquals("ssh-ed25519 keys are not supported yet.", latestMessage());
        ViewGroup keys = dialog.requireView().findViewById(R.id.group_user_editing_public_keys_wrapper);
        // Both keys of the first file are added in file order, each with its type and comment.
        assertEquals(2, keys.getChildCount());
        assertEquals("ecdsa-sha2-nistp256", ((TextView) keys.getChildAt(0).findViewById(R.id.item_user_public_key_type)).getText().toString());
        assertEquals("laptop", ((TextView) keys.getChildAt(0).findViewById(R.id.item_user_public_key_comment)).getText().toString());

        type(dialog, R.id.edit_text_user_editing_full_name, "Erin");
        type(dialog, R.id.edit_text_user_editing_username, "erin");
        type(dialog, R.id.edit_text_user_editing_password, "pw");
        assertNull(save(dialog));
        for (KeyPair pair : pairs) {
            // Every imported key, not only the first in the file, must authenticate the new user.
            AppHost.loginWithKey("erin", pair, port).disconnect();
        }
    }

    @Test
    public void switchingOffAndDeletingAskFirstAndTheMasterUserIsProtected() throws Exception {
        List<Intent> told = new ArrayList<>();
        // Collects every Event.UserChanged broadcast sent through the app's BroadcastManager.
        BroadcastManager.getInstance(activity).register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter("Event.UserChanged"));
        // Showing the list again binds new rows, which tells the server nothing.
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).select();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        AppHost.idle();
        // The page is looked up again because switching tabs replaced the fragment in the
        // container.
        page = activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
        RecyclerView users = list();
        // The list is laid out tall enough for every row to get a view holder.
        users.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        users.layout(0, 0, 1080, 8000);
        AppHost.idle();
        assertEquals(0, told.size());
        View master = users.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 is the master user, shown as Anonymous and without a delete button.
        assertEquals("Anonymous", ((TextView) master.findViewById(R.id.text_view_user_manager_name)).getText().toString());
        assertEquals(View.GONE, master.findViewById(R.id.button_user_management_delete).getVisibility());
        ((app.ui.UserManagementAdapter) users.getAdapter()).onItemMove(1, 0);
        // Moving row 1 onto position 0 must not displace the master, which stays first in the
        // database.
        assertTrue(AppDatabase.getInstance().getUsers().get(0).isMaster());

        // The enable switch saves and tells the running server at once.
        users.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.switch_user_manager).performClick();
        AppHost.idle();
        // Row 1 is the seeded user; its switch must disable that user in the database and send
        // exactly one broadcast.
        assertFalse(AppDatabase.getInstance().getUserByName("alice").isEnabled());
        assertEquals(1, told.size());
        try {
            // A JSchException whose message contains Auth fail shows the server refused the
            // disabled user; a returned session fails the test.
            AppHost.login("alice", "secret", port);
            throw new AssertionError("a disabled user logged in");
        } catch (com.jcraft.jsch.JSchException expected) {
            assertTrue(expected.getMessage().contains("Auth fail"));
        }

        users.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button_user_management_delete).performClick();
        AppHost.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Delete asks for confirmation first and names the user in the question.
        assertEquals("Delete the user alice?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertNull(AppDatabase.getInstance().getUserByName("alice"));
        // After the deletion only the master row remains, and the deleted user must no longer
        // count as connected to the service.
        assertEquals(1, users.getAdapter().getItemCount());
        assertFalse(service.isUserConnected("alice"));
    }

    /**
     * A named subclass of ByteArrayOutputStream that adds nothing; it is the buffer that
     * writePublicKey fills.
     */
    private static class ByteArrayHolder extends java.io.ByteArrayOutputStream {
    }
}
