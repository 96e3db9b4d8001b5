/*
 * Exercises the SSH server as the app's service runs it, with a JSch client connecting to the port
 * the server reports. setUp gives one user two access paths, a writable directory published as
 * upload and a read-only one published as docs that holds a single text file, then starts the
 * service and its server; tearDown stops the service. Tests cover password and key login, refusal
 * of wrong passwords and disabled accounts, confinement of SFTP to the access paths, and the
 * registry of live sessions. Account changes are written to the database first and then announced
 * to the service through onStartCommand, and both tests that change an account keep that order.
 */
package app.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.data.AppDatabase;
import app.data.SessionRegistry;
import app.model.AccessPath;
import app.model.PublicKey;
import app.model.User;
import net.garnovan.android.sshserver.AppHost;
import net.garnovan.android.sshserver.service.SshService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server as the app runs it, reached by a real SSH client over 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SshServerTest {

    private SshService service;
    private int port;
    private File writable;
    private File readOnly;

    @Before
    public void setUp() throws Exception {
        // Two separate temp directories, so a write that escaped into the read-only path would
        // show up as a file there.
        writable = Files.createTempDirectory("writable").toFile();
        readOnly = Files.createTempDirectory("readonly").toFile();
        Files.write(new File(readOnly, "notes.txt").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // The second field of each access path is the name shown at the SFTP root, and the last
        // flag grants write access: true for upload, false for docs.
        AppHost.addUser("alice", "secret",
                new AccessPath(writable.getPath(), "upload", "Pref.UserAccessUri_1", true),
                new AccessPath(readOnly.getPath(), "docs", "Pref.UserAccessUri_2", false));
        service = AppHost.startService();
        port = AppHost.startServer(service);
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    private Session connect(String user, String password) throws JSchException {
        return AppHost.login(user, password, port);
    }

    /**
     * Static, so it takes the test instance to connect. JSch signals a rejected login with a
     * JSchException whose message contains Auth fail; any other failure message fails the
     * assertion.
     */
    private static void assertRefused(String user, String password, SshServerTest test) {
        try {
            test.connect(user, password).disconnect();
            fail("login of " + user + " was accepted");
        } catch (JSchException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Auth fail"));
        }
    }

    @Test
    public void passwordLoginRunsTheShell() throws Exception {
        Session session = connect("alice", "secret");
        ChannelShell shell = (ChannelShell) session.openChannel("shell");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        shell.setOutputStream(output);
        // The input only contains 40+2, so hello-42 in the output proves the shell actually
        // expanded and ran the command rather than echoing the input; exit then ends the channel.
        shell.setInputStream(new ByteArrayInputStream("echo hello-$((40+2))\nexit\n".getBytes(StandardCharsets.UTF_8)));
        shell.connect(5000);
        // Waits up to 10 s for the remote side to close the channel after exit; on timeout, the
        // assertion below still runs on whatever output has arrived.
        long deadline = System.currentTimeMillis() + 10000;
        while (!shell.isClosed() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        session.disconnect();
        assertTrue(output.toString("UTF-8"), output.toString("UTF-8").contains("hello-42"));
    }

    @Test
    public void wrongPasswordAndDisabledUserAreRefused() throws Exception {
        assertRefused("alice", "wrong", this);
        // The account is disabled in the database, and the service is then told about it by user
        // name; after that, even the correct password must be refused.
        User alice = AppDatabase.getInstance().getUserByName("alice");
        alice.setEnabled(false);
        AppDatabase.getInstance().updateUser(alice);
        service.onStartCommand(new android.content.Intent().putExtra("Event.UserActivationChanged", "alice"), 0, 0);
        assertRefused("alice", "secret", this);
    }

    @Test
    public void importedPublicKeyLogsIn() throws Exception {
        JSch jsch = new JSch();
        // A fresh ECDSA P-256 key pair, written in OpenSSH public-key form with a comment, is what
        // a user would import.
        KeyPair pair = KeyPair.genKeyPair(jsch, KeyPair.ECDSA, 256);
        ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
        pair.writePublicKey(publicKey, "bob@laptop");
        File dir = Files.createTempDirectory("keys").toFile();
        List<PublicKey> keys = new ArrayList<>();
        // KeyParser reports each key through the callback. keys is read right after parse returns,
        // so the test relies on onParsed having run by then. The key bytes go into a file, and the
        // PublicKey keeps only the type, the file path and the comment.
        KeyParser.parse(publicKey.toString("UTF-8"), new KeyParser.KeyParseCallback() {
            @Override
            public void onParsed(boolean supported, String type, byte[] keyBytes, String comment) {
                assertTrue(supported);
                File file = new File(dir, "bob.key");
                try {
                    Files.write(file.toPath(), keyBytes);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
                keys.add(new PublicKey(type, file.getPath(), comment));
            }

            @Override
            public void onFinish() {
            }
        });
        assertEquals("ecdsa-sha2-nistp256", keys.get(0).getType());
        assertEquals("bob@laptop", keys.get(0).getComment());
        // With password authentication disabled, the key is the only way in: the key login must
        // succeed, and the password login must fail even though it uses the password set here.
        User bob = AppHost.addUser("bob", "unused");
        bob.setPasswordAuthDisabled(true);
        bob.getPublicKeys().addAll(keys);
        AppDatabase.getInstance().updateUser(bob);
        // Announces the changed user to the running service, the same way the activation test
        // does.
        service.onStartCommand(new android.content.Intent().putExtra("Event.UserChanged", "bob"), 0, 0);

        Session session = AppHost.loginWithKey("bob", pair, port);
        assertTrue(session.isConnected());
        session.disconnect();
        assertRefused("bob", "unused", this);
    }

    @Test
    public void sftpStaysInsideTheAccessPaths() throws Exception {
        Session session = connect("alice", "secret");
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect(5000);

        // The root is a virtual directory whose entries are the access paths' names, not the
        // contents of either directory.
        List<String> roots = names(sftp.ls("/"));
        assertEquals(List.of("docs", "upload"), roots);

        // An upload under upload lands in the writable temp directory and is then the only entry
        // listed there.
        sftp.put(new ByteArrayInputStream("uploaded".getBytes(StandardCharsets.UTF_8)), "/upload/new.txt");
        assertEquals("uploaded", new String(Files.readAllBytes(new File(writable, "new.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(List.of("new.txt"), names(sftp.ls("/upload")));

        // A write under docs must fail with an SftpException and leave no file behind, while reads
        // from docs still work.
        try {
            sftp.put(new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)), "/docs/new.txt");
            fail("wrote into a read-only path");
        } catch (SftpException expected) {
            assertFalse(new File(readOnly, "new.txt").exists());
        }
        try (InputStream in = sftp.get("/docs/notes.txt")) {
            assertEquals("kept", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Climbing above the root stays at the root, so the listing matches the root's own.
        assertEquals(roots, names(sftp.ls("/../..")));
        try {
            // A path outside every access path is reported as no such file rather than as denied.
            sftp.get("/etc/passwd");
            fail("read outside the access paths");
        } catch (SftpException expected) {
            assertEquals(ChannelSftp.SSH_FX_NO_SUCH_FILE, expected.id);
        }
        sftp.disconnect();
        session.disconnect();
    }

    @Test
    public void anActiveSessionIsListedWhileConnected() throws Exception {
        Session session = connect("alice", "secret");
        long deadline = System.currentTimeMillis() + 5000;
        // Registration and removal are polled with a 5 s cap rather than asserted at once, so each
        // count is checked only after the server has had time to record or drop the session.
        while (SessionRegistry.getInstance().countByUser("alice") == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(1, SessionRegistry.getInstance().countByUser("alice"));
        // The single registered session carries the client's local IP.
        assertEquals("127.0.0.1", SessionRegistry.getInstance().getSessions().get(0).getIp());
        session.disconnect();
        deadline = System.currentTimeMillis() + 5000;
        while (SessionRegistry.getInstance().countByUser("alice") > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(0, SessionRegistry.getInstance().countByUser("alice"));
    }

    /**
     * Collects file names from a JSch listing, drops the . and .. entries and sorts the rest
     * naturally, so comparisons do not depend on the server's order.
     */
    private static List<String> names(Vector<?> entries) {
        List<String> names = new ArrayList<>();
        for (Object entry : entries) {
            String name = ((ChannelSftp.LsEntry) entry).getFilename();
            if (!name.equals(".") && !name.equals("..")) {
                names.add(name);
            }
        }
        names.sort(null);
        return names;
    }
}
