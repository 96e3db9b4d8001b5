/*
 * Stands in for the device around the app in Robolectric tests. startService builds SshService,
 * clears AndroidX and AppCompat static state left by earlier tests, and wires the app's bind to
 * the service. deliverStartedIntents then passes on the intents the app starts the service with,
 * since no system forwards them. startServer, the login methods and addUser build on a service
 * obtained from startService. idle is the common step that lets the main looper catch up after
 * each action.
 */
package net.garnovan.android.sshserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;


import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.net.ServerSocket;
import java.util.Arrays;

import app.data.AppDatabase;
import app.model.AccessPath;
import app.model.User;
import app.util.PersistentUriStore;

import net.garnovan.android.sshserver.service.SshService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's part for the app under Robolectric: it names the app's uid, creates the
 * service that the app binds, and hands it the intents that the app starts it with.
 */
public final class AppHost {

    /**
     * Only static helpers; never instantiated.
     */
    private AppHost() {
    }

    public static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Creates SshService and connects it to the application, as binding does on a device.
     */
    public static SshService startService() {
        MainApplication app = app();
        // AndroidX keeps the first application it saw for view models; each test has its own.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // AppCompat also remembers the activities of earlier tests, which a night mode change recreates.
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        // Registers the app's package for its own uid, so lookups of the calling package by uid
        // find the app.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        ShadowEnvironment.addExternalDir("emulated/0");
        // create runs onCreate. The binder from onBind is then registered for the intent, so the
        // app's bindService connects to this same instance.
        SshService service = Robolectric.buildService(SshService.class).create().get();
        Intent intent = new Intent(app, SshService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SshService.class), service.onBind(intent));
        app.bindSshService();
        // Lets the posted connection callback run before the service is returned.
        idle();
        return service;
    }

    /**
     * Delivers to the service the intents that the app started it with since the last call.
     */
    public static void deliverStartedIntents(SshService service) {
        Intent intent;
        // Drains the whole queue of started services. Intents for other components are taken out
        // and dropped, so a later caller will not see them.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && SshService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 0);
            }
        }
        idle();
    }

    /**
     * Starts the server on a free port, as the home screen's control does, and waits until it runs.
     */
    public static int startServer(SshService service) throws IOException {
        int port;
        // Port 0 lets the system pick a free port. The socket closes before the server binds, so
        // the port is only known to be free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server reads its port from this setting when it handles Event.ServerStart, so it
        // must be stored first.
        PersistentUriStore.putInt(app(), "garnovan.sshserver.SshPort", port, true);
        service.onStartCommand(new Intent(app(), SshService.class).putExtra("Event.ServerStart", ""), 0, 0);
        idle();
        return port;
    }

    /**
     * Logs in to the server on 127.0.0.1 with a password, as a client on this machine does.
     */
    public static Session login(String username, String password, int port) throws JSchException {
        return login(username, password, "127.0.0.1", port);
    }

    /**
     * Logs in with a password to the server on the given address of this machine.
     */
    public static Session login(String username, String password, String host, int port) throws JSchException {
        Session session = new JSch().getSession(username, host, port);
        // With host key checking off, the server's unknown key is accepted without a known_hosts
        // entry.
        session.setConfig("StrictHostKeyChecking", "no");
        session.setPassword(password);
        // Waits up to 10 seconds for connection and authentication, and throws JSchException on
        // failure.
        session.connect(10000);
        return session;
    }

    /**
     * Logs in to the server on 127.0.0.1 with the private key of the pair alone.
     */
    public static Session loginWithKey(String username, KeyPair pair, int port) throws JSchException, IOException {
        // The key is written to a temporary file because addIdentity is given a path.
        File privateKey = File.createTempFile("id_key", "");
        pair.writePrivateKey(privateKey.getPath());
        JSch jsch = new JSch();
        jsch.addIdentity(privateKey.getPath());
        Session session = jsch.getSession(username, "127.0.0.1", port);
        session.setConfig("StrictHostKeyChecking", "no");
        // Only publickey is tried, so success proves key login rather than a password fallback.
        session.setConfig("PreferredAuthentications", "publickey");
        session.setConfig("PubkeyAcceptedAlgorithms", "ecdsa-sha2-nistp256,ssh-rsa");
        session.connect(10000);
        return session;
    }

    /**
     * A user who logs in with a password, with the given folders as access paths.
     */
    public static User addUser(String username, String password, AccessPath... paths) {
        // The full name repeats the username, and the user is enabled so it can log in at once.
        User user = new User();
        user.setUsername(username);
        user.setPassword(password);
        user.setFullName(username);
        user.setEnabled(true);
        user.getAccessPaths().addAll(Arrays.asList(paths));
        // Stored through AppDatabase.getInstance, which SshService also uses. That is why
        // ServerSurfacesTest adds its user before starting the service.
        AppDatabase.getInstance().addUser(user);
        return user;
    }

    /**
     * Runs what the main thread has due within the next second, as the service's notification
     * and widget updates wait a moment.
     */
    /**
     * Lets the picker load its folder, then lays its list out so that every row is bound.
     */
    public static RecyclerView waitForRows(Fragment picker) throws InterruptedException {
        // The 50 rounds of a 20 ms sleep followed by idle give the picker about a second to load
        // its folder.
        RecyclerView rows = picker.requireView().findViewById(R.id.recycler_view);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            AppHost.idle();
        }
        // Up to 5000 tall, rather than a screen height, so that a long folder still gets every row
        // bound.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 5000);
        return rows;
    }

    /**
     * Runs every main looper task due within the next second of looper time, advancing its clock.
     * Delayed posts such as notification and widget updates therefore also run.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
