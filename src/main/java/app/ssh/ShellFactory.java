/*
 * Wraps Apache SSHD's process shell so that each new shell checks the logged-in user against a
 * name-keyed table before the device process starts. create hands out a UserShell around the
 * parent's command. SSHD then passes that shell the session, the streams and the exit callback,
 * which it records and forwards to the real command before start runs. The user table is guarded
 * by this factory's lock, so it can change while sessions start.
 */
package app.ssh;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import app.model.User;

import org.apache.sshd.server.Command;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SessionAware;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.ProcessShellFactory;

import java.io.InputStream;

/**
 * Runs the device's shell for the users the server was given. A user with the shell disabled gets
 * a message and no shell. With disconnect detection on, the shell process is ended as soon as its
 * client is gone; with it off, the process is left to end by itself.
 */
public class ShellFactory extends ProcessShellFactory {

    /**
     * Read only in each shell's destroy.
     */
    private final boolean detectDisconnectSignal;
    /**
     * Keyed by username; adding a user whose name is already present replaces the earlier entry.
     */
    private final Map<String, User> users = new HashMap<>();

    public ShellFactory(boolean detectDisconnectSignal, String shell, String... args) {
        // The shell and its arguments become one command line. The tty options turn on echo,
        // CR-to-NL mapping on input and NL-to-CRNL mapping on output.
        super(concat(shell, args), EnumSet.of(TtyOptions.Echo, TtyOptions.ICrNl, TtyOptions.ONlCr));
        this.detectDisconnectSignal = detectDisconnectSignal;
    }

    private static String[] concat(String shell, String[] args) {
        // For example, shell sh with args -l gives [sh, -l]; with no args the command is just the
        // shell.
        String[] command = new String[args.length + 1];
        command[0] = shell;
        System.arraycopy(args, 0, command, 1, args.length);
        return command;
    }

    public synchronized void addUser(User user) {
        users.put(user.getUsername(), user);
    }

    public synchronized void removeUserByName(String username) {
        users.remove(username);
    }

    private synchronized boolean hasShell(String username) {
        User user = users.get(username);
        // An unknown name counts as having no shell, the same as a user flagged shell-disabled.
        return user != null && !user.isShellDisabled();
    }

    @Override
    public Command create() {
        // The parent's command is built here but only starts if the check in start passes.
        return new UserShell(super.create());
    }

    private class UserShell implements Command, SessionAware {
        private final Command shell;
        private ServerSession session;
        private OutputStream err;
        private ExitCallback exitCallback;

        UserShell(Command shell) {
            this.shell = shell;
        }

        @Override
        public void setSession(ServerSession session) {
            // Kept for start, which reads the username from it; also forwarded so the wrapped
            // command sees the session.
            this.session = session;
            if (shell instanceof SessionAware) {
                ((SessionAware) shell).setSession(session);
            }
        }

        @Override
        public void setInputStream(InputStream in) {
            shell.setInputStream(in);
        }

        @Override
        public void setOutputStream(OutputStream out) {
            shell.setOutputStream(out);
        }

        @Override
        public void setErrorStream(OutputStream err) {
            // Kept so a refused start can still write its message to the client.
            this.err = err;
            shell.setErrorStream(err);
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            // Kept so a refused start can report exit status 1 itself, since the wrapped command
            // never runs then.
            this.exitCallback = callback;
            shell.setExitCallback(callback);
        }

        @Override
        public void start(Environment env) throws IOException {
            // With no session there is no username to check, so the shell is refused the same way
            // as for a disabled user.
            if (session != null && hasShell(session.getUsername())) {
                shell.start(env);
            } else {
                // Needs setErrorStream and setExitCallback to have been called before start; this
                // branch uses both.
                err.write("Shell access is disabled for this user.\r\n".getBytes(StandardCharsets.UTF_8));
                err.flush();
                exitCallback.onExit(1);
            }
        }

        @Override
        public void destroy() {
            if (detectDisconnectSignal) {
                shell.destroy();
            }
        }
    }
}
