/*
 * Drives the app's SFTP log page against a running SSH server. setUp registers a user whose single
 * access path holds one file, starts the service and its server, opens the main activity and
 * selects the third tab, whose views the tests then look up. Tests turn logging on with the
 * switch, list the root over a real SFTP session, and read the stored rows through the activity's
 * LogViewModel via logs(), which waits until the store stops changing. setUp's order matters: the
 * user exists before the server starts, and the server is up before the activity is built.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.data.LogRepository;
import app.model.AccessPath;
import app.model.SftpLog;
import app.ssh.SftpPath;
import app.util.PersistentUriStore;
import net.garnovan.android.sshserver.AppHost;
import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.R;
import net.garnovan.android.sshserver.service.SshService;
import viewmodel.LogViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The SFTP log page and the audit that the running server writes to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpLogTest {

    private SshService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private int port;

    @Before
    public void setUp() throws Exception {
        // A one-byte file gives the root listing at least one real entry to return.
        java.nio.file.Path folder = Files.createTempDirectory("log");
        Files.write(folder.resolve("listed.txt"), new byte[1]);
        AppHost.addUser("alice", "secret", new AccessPath(folder.toString(), null, "n", true));
        service = AppHost.startService();
        port = AppHost.startServer(service);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        // Lets the main looper run the tab change so the page's views exist before a test looks
        // them up.
        AppHost.idle();
    }

    @After
    public void tearDown() {
        // Runs the activity to the end of its lifecycle, then stops the service that setUp
        // started.
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    /**
     * The rows the page shows once the store has taken every write.
     */
    private List<SftpLog> logs() throws InterruptedException {
        // Uses the activity's own ViewModel scope, so this is the same model instance the page
        // observes.
        LogViewModel model = new ViewModelProvider(activity).get(LogViewModel.class);
        int size = -1;
        // Polls every 200 ms until the row count is the same on three polls in a row; size starts
        // at -1, so the first poll never counts. With counts 0, 4, 4, 4, 4, stable goes 0, 0, 1,
        // 2, 3 and the loop ends after five polls, and even an empty store needs four polls (800
        // ms).
        for (int stable = 0; stable < 3; ) {
            Thread.sleep(200);
            AppHost.idle();
            List<SftpLog> logs = model.getLogs().getValue();
            // A null value, before the LiveData has emitted, counts as zero rows.
            int now = logs == null ? 0 : logs.size();
            stable = now == size ? stable + 1 : 0;
            size = now;
        }
        List<SftpLog> logs = model.getLogs().getValue();
        // Returns an empty list rather than null, so callers can size and iterate it directly.
        return logs == null ? new ArrayList<>() : logs;
    }

    /**
     * One full SFTP session that lists the root and disconnects, producing the directory open,
     * read and close traffic the audit records.
     */
    private void listRoot() throws Exception {
        Session session = AppHost.login("alice", "secret", port);
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect(5000);
        sftp.ls("/");
        sftp.disconnect();
        session.disconnect();
    }

    @Test
    public void aListingIsLoggedOnlyWhileTheSwitchIsOn() throws Exception {
        // The switch toggles the preference that gates logging; it starts off, so one click turns
        // it on, as the next line checks.
        activity.findViewById(R.id.switch_sftp_log).performClick();
        assertTrue(PersistentUriStore.getBoolean(activity, "garnovan.sshserver.SftpLogEnable", false));
        listRoot();
        List<SftpLog> logs = logs();
        List<String> requests = new ArrayList<>();
        List<String> responses = new ArrayList<>();
        // Every row must carry the session's user and local IP. inOut 0 marks a request the client
        // sent and anything else a response, and each type code is turned back into its packet
        // name for the checks below.
        for (SftpLog log : logs) {
            assertEquals("alice", log.getUsername());
            assertEquals("127.0.0.1", log.getIp());
            (log.getInOut() == 0 ? requests : responses).add(SftpPath.getNamePath(SftpPath.from(log.getType())));
        }
        assertTrue(requests.toString(), requests.contains("OPENDIR"));
        assertTrue(requests.contains("READDIR"));
        assertTrue(responses.toString(), responses.contains("HANDLE"));
        assertTrue(responses.toString(), responses.contains("NAME"));
        // A status response carries the status code as the first word of arg1; an SFTP directory
        // listing ends with an EOF status (1), and closing the handle gives OK (0).
        List<String> statuses = new ArrayList<>();
        for (SftpLog log : logs) {
            if (log.getInOut() == 1 && SftpPath.from(log.getType()) == app.ssh.FxpCommandType.SSH_FXP_STATUS) {
                statuses.add(log.getArg1().split(" ")[0]);
            }
        }
        assertTrue("end of the listing and a closed handle: " + statuses, statuses.containsAll(List.of("1", "0")));
        RecyclerView list = activity.findViewById(R.id.recycler_view_log);
        // The page shows exactly the stored rows and hides its empty-state text once there are
        // any.
        assertEquals(logs.size(), list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.text_view_blank).getVisibility());

        // A second click turns logging off; after another listing the count must not grow, so the
        // earlier rows stay and no new ones arrive.
        activity.findViewById(R.id.switch_sftp_log).performClick();
        listRoot();
        assertEquals(logs.size(), logs().size());
    }

    @Test
    public void clearAsksThenEmptiesTheList() throws Exception {
        activity.findViewById(R.id.switch_sftp_log).performClick();
        listRoot();
        assertTrue(logs().size() > 0);
        // The clear button asks first. Idling lets the confirmation dialog show, and only its
        // positive button empties the store, after which the empty-state text returns.
        activity.findViewById(R.id.button_clear_all).performClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, logs().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_view_blank).getVisibility());
    }

    @Test
    public void theStoreKeepsTheNewestRows() throws Exception {
        LogRepository repository = AppHost.app().getLogRepository();
        // Writes five rows more than the cap straight to the repository, with timestamps t0, t1
        // and so on and no server involved. The store drops the five oldest, so the list, ordered
        // oldest first, runs from t5 to t(MAX_ROWS+4).
        for (int i = 0; i < LogRepository.MAX_ROWS + 5; i++) {
            repository.insert(new SftpLog("t" + i, 0, 3, i, "alice", "127.0.0.1", 0, "/f", null));
        }
        List<SftpLog> logs = logs();
        assertEquals(LogRepository.MAX_ROWS, logs.size());
        assertEquals("t5", logs.get(0).getTimestamp());
        assertEquals("t" + (LogRepository.MAX_ROWS + 4), logs.get(logs.size() - 1).getTimestamp());
    }

    @Test
    public void aRowWhoseLogChangedIsRedrawn() throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler_view_log);
        SftpLogAdapter adapter = (SftpLogAdapter) list.getAdapter();
        // Submits a one-row list twice, the rows differing only in username; the second submission
        // must reach the visible row, so the adapter's diff has to treat a changed username as
        // changed content.
        for (String username : new String[]{"alice", "bob"}) {
            List<SftpLog> rows = List.of(new SftpLog("t", 0, 3, 1, username, "127.0.0.1", 0, "/f", null));
            boolean[] done = {false};
            // submitList's commit callback is a Kotlin function, hence the Unit return; the flag
            // lets the loop below wait until the differ has applied the new list.
            adapter.submitList(rows, () -> {
                done[0] = true;
                return kotlin.Unit.INSTANCE;
            });
            while (!done[0]) {
                Thread.sleep(20);
                AppHost.idle();
            }
            // A RecyclerView binds view holders only during layout, so it is measured and laid out
            // by hand after each submission.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, 2000);
        }
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("bob", ((TextView) row.findViewById(R.id.text_view_username)).getText().toString());
    }
}
