/*
 * Does its work from the constructor: a background thread first tries an iptables REDIRECT rule
 * run through su, then an ssh local forward into the server itself, and posts the outcome to the
 * callback on the main thread. The fields record whichever way succeeded, plus the password
 * script, so that shutdownForward can undo them. shutdownForward is synchronized and clears each
 * field, so a second call does nothing.
 */
package app.ssh;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.model.User;

import utils.ShellUtils;

/**
 * Makes the standard SSH port reach the server's own port, through an iptables NAT rule where the
 * kernel has one, else through the device's ssh client logged in to the server. The result reaches
 * the callback on the main thread; where neither way works the server simply stays on its port.
 */
public class NativePortForwarder {

    public interface Callback {
        void onResult(boolean isSuccess, String errorMsg);
    }

    /**
     * How long the ssh fallback may take to open its port before it is torn down.
     */
    private static final long START_TIMEOUT_MS = 10000;

    /**
     * The port clients connect to; to is the server's own port.
     */
    private final int from;
    private final int to;
    /**
     * The rule text, with %s where -A or -D goes, so the rule that was added can be deleted
     * exactly.
     */
    private String natRule;
    private Process sshProcess;
    private File askPass;

    public NativePortForwarder(int from, int to, User user, long idleTimeout, Callback callback) {
        this.from = from;
        this.to = to;
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs off the main thread because both ways block, the ssh way for up to ten seconds.
        new Thread(() -> {
            String error = open(user, idleTimeout);
            // A null error means success.
            handler.post(() -> callback.onResult(error == null, error));
        }).start();
    }

    /**
     * Null on success, else why the port could not be opened.
     */
    private String open(User user, long idleTimeout) {
        // The kernel lists its iptables tables in that file; without a nat table the rule cannot
        // be added.
        Pair<String, String> tables = ShellUtils.exec("cat /proc/net/ip_tables_names");
        if (tables != null && tables.first.contains("nat")) {
            // With from 22 and to 2222 this adds "-t nat -A PREROUTING -p tcp --dport 22 -j
            // REDIRECT --to-ports 2222".
            String rule = "-t nat %s PREROUTING -p tcp --dport " + from + " -j REDIRECT --to-ports " + to;
            Pair<String, String> result = ShellUtils.exec("su -c \"iptables " + String.format(rule, "-A") + "\"");
            // Success means the second element, the error output, is empty; any such output falls
            // through to the ssh way.
            if (result != null && TextUtils.isEmpty(result.second)) {
                natRule = rule;
                return null;
            }
        }
        // Runs ssh with no arguments to probe for a client, which counts as present when that
        // output is empty or shows usage text.
        Pair<String, String> ssh = ShellUtils.exec("ssh");
        if (ssh == null || !(TextUtils.isEmpty(ssh.second) || ssh.second.contains("usage:"))) {
            return "no iptables NAT support and no ssh client";
        }
        if (user == null) {
            return "no user with a password";
        }
        try {
            // ssh gets the password by running this script, because no terminal is attached to
            // answer its prompt.
            askPass = File.createTempFile("askpass", ".sh");
            try (FileWriter writer = new FileWriter(askPass)) {
                // Each single quote becomes '\'' so that a password such as it's is echoed exactly
                // as typed.
                writer.write("#!" + ShellUtils.SHELL + "\necho '" + user.getPassword().replace("'", "'\\''") + "'\n");
            }
            // Executable by its owner only.
            askPass.setExecutable(true, true);
            // -N opens no shell, -g lets other hosts use the forwarded port, and -L maps from to
            // the server's port on loopback; no host key is checked or stored.
            // ExitOnForwardFailure makes ssh exit if the port cannot be bound. ServerAliveInterval
            // is half the idle timeout in seconds, at least 1, so an idleTimeout of 60000 ms gives
            // 30.
            ProcessBuilder builder = new ProcessBuilder("ssh", "-N", "-g", "-L", from + ":127.0.0.1:" + to,
                    "-p", String.valueOf(to), "-o", "StrictHostKeyChecking=no", "-o", "UserKnownHostsFile=/dev/null",
                    "-o", "ExitOnForwardFailure=yes", "-o", "ServerAliveInterval=" + Math.max(1, idleTimeout / 2000),
                    "-o", "NumberOfPasswordPrompts=1", user.getUsername() + "@127.0.0.1");
            builder.environment().put("SSH_ASKPASS", askPass.getPath());
            // force makes ssh use the askpass script in every case; DISPLAY is set as well for
            // clients that still require it.
            builder.environment().put("SSH_ASKPASS_REQUIRE", "force");
            builder.environment().put("DISPLAY", ":0");
            sshProcess = builder.start();
            // Closing stdin leaves ssh no terminal input to wait on.
            sshProcess.getOutputStream().close();
            long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
            // Polls every half second: if ssh exits, its error output is returned; a successful
            // connect to from means the forward is up.
            while (System.currentTimeMillis() < deadline) {
                if (!sshProcess.isAlive()) {
                    String error = read(sshProcess.getErrorStream()).trim();
                    shutdownForward();
                    return error.isEmpty() ? "ssh ended" : error;
                }
                try (Socket socket = new Socket()) {
                    // The test socket is closed at once by try-with-resources.
                    socket.connect(new InetSocketAddress("127.0.0.1", from), 500);
                    return null;
                } catch (IOException notYet) {
                    Thread.sleep(500);
                }
            }
            // On timeout, the ssh process and the script are removed before the failure is
            // reported.
            shutdownForward();
            return "port " + from + " did not open";
        } catch (IOException | InterruptedException e) {
            // An interrupt or I/O failure also undoes any partial setup.
            shutdownForward();
            return e.getMessage();
        }
    }

    private static String read(InputStream is) throws IOException {
        byte[] buffer = new byte[4096];
        int n = is.read(buffer);
        // One read only, so output is cut at whatever the first read returns, at most 4096 bytes.
        return n > 0 ? new String(buffer, 0, n, StandardCharsets.UTF_8) : "";
    }

    /**
     * Undoes whichever way open set up and clears each field, so later calls skip what is already
     * undone.
     */
    public synchronized void shutdownForward() {
        if (natRule != null) {
            // Deletes the same rule that was added, using -D.
            ShellUtils.exec("su -c \"iptables " + String.format(natRule, "-D") + "\"");
            natRule = null;
        }
        if (sshProcess != null) {
            sshProcess.destroy();
            sshProcess = null;
        }
        if (askPass != null) {
            // Removes the script that holds the password.
            askPass.delete();
            askPass = null;
        }
    }
}
