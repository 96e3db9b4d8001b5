/*
 * Runs an SSH/SFTP server inside an Android service and keeps its foreground notification,
 * widgets, quick tile and bound clients in step with it. Intents reach onStartCommand (directly or
 * through commandReceiver), which starts or stops the server or adds, removes and refreshes users
 * on the live authenticators and shell factory. startServer builds the server, startSshServer
 * binds it and then calls onServerStarted either at once or from the native port-22 forwarder
 * callback, and shutdownServer undoes all of it. Session and SFTP callbacks from the server feed
 * SessionRegistry, the optional SFTP log and the notification. ifaceStates is shared between
 * network refreshes, the session factory and the notification text, and every notification rebuild
 * is debounced through ServiceHandler on the main looper.
 */
package net.garnovan.android.sshserver.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.source.UserSource;

import app.model.ActiveSession;
import app.model.InterfaceState;
import app.model.SftpLog;
import app.model.User;

import app.data.AppDatabase;
import app.data.SessionRegistry;

import app.fs.FileSystemFactory;

import app.listener.ServiceListener;

import app.log.LogManager;

import app.network.NetworkInterfaceInfo;

import app.util.AndroidVersion;
import app.util.FileUtils;
import app.util.PersistentUriStore;

import app.broadcast.BroadcastManager;

import app.ssh.AuditingSftpSubsystem;
import app.ssh.BouncyCastleHostKeyProvider;
import app.ssh.FxpCommandType;
import app.ssh.KeyParser;
import app.ssh.NativePortForwarder;
import app.ssh.SessionFactory;
import app.ssh.ShellFactory;
import app.ssh.TcpipForwardingFilter;
import app.ssh.UserAuthenticator;

import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.R;
import net.garnovan.android.sshserver.receivers.CustomBroadcastReceiver;
import net.garnovan.android.sshserver.widgets.ControllerWidget;
import net.garnovan.android.sshserver.widgets.ControllerWidget3x1;
import net.garnovan.android.sshserver.widgets.ControllerWidget3x1Dark;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.sshd.SshServer;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.Session;
import org.apache.sshd.common.SessionListener;
import org.apache.sshd.common.io.mina.MinaServiceFactoryFactory;
import org.apache.sshd.common.session.AbstractSession;
import org.apache.sshd.common.util.SecurityUtils;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.command.ScpCommandFactory;
import org.apache.sshd.server.keyprovider.AbstractGeneratorHostKeyProvider;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class SshService extends Service
        implements SessionListener, AuditingSftpSubsystem.SftpEventListener, UserSource.NetworkStateListener {

    /**
     * Only notifyListenersOnUi locks this, so callbacks posted by overlapping refreshInterfaces
     * runs reach listeners one at a time; being static, it is shared by all instances.
     */
    private static final Object LOCK = new Object();
    /**
     * Widget providers that updateWidgets sends APPWIDGET_UPDATE to after each start and stop.
     */
    public static final Class WIDGET_CLASSES[] = new Class[]{ControllerWidget.class, ControllerWidget3x1.class, ControllerWidget3x1Dark.class};
    /**
     * SimpleDateFormat keeps mutable state, so currentTimestamp locks on this instance before
     * formatting for SFTP log rows.
     */
    private final DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    private final LocalBinder binder = new LocalBinder();
    /**
     * Bound port, or -1 when no server exists: set in startSshServer and reset in shutdownServer;
     * getActivePort reports 22 instead while nativeOpen is true.
     */
    private int port = -1;
    /**
     * True only after NativePortForwarder reports success; cleared on every start attempt and
     * every shutdown.
     */
    private boolean nativeOpen = false;
    /**
     * Plain list with no locking; addListener rejects nulls and duplicates, and clearListeners
     * empties it in onDestroy.
     */
    private final List<ServiceListener> listeners = new ArrayList<>();
    private Logger logger;
    private SshServer server;
    private NativePortForwarder nativeForwarder;
    private AppDatabase database;
    private BroadcastManager broadcastManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Read from preferences in onCreate and replaced by the Event.WakeLockSettingChanged extra;
     * decides whether onServerStarted acquires the wake lock.
     */
    private boolean wakeLockEnabled;
    private ServiceHandler handler;
    private SessionRegistry sessionRegistry;
    private Context context;
    /**
     * Gates whether SFTP callbacks write SftpLog rows; setSftpLogEnabled changes it at runtime
     * without a restart.
     */
    private boolean sftpLogEnabled = false;
    /**
     * Keyed by interface name; concurrent because refreshInterfaces writes it from a worker thread
     * while getActiveHosts and the notification read it, and startServer hands the same map to
     * SessionFactory.
     */
    private final Map<String, InterfaceState> ifaceStates = new ConcurrentHashMap<>();
    private UserSource userSource;
    /**
     * Routes broadcast intents into onStartCommand so they go through the same extras dispatch as
     * service starts; registered in onServerStarted and unregistered in shutdownServer.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Flags and start id are zero because this call does not come from the system.
            onStartCommand(intent, 0, 0);
        }
    };
    /**
     * Set to true before every registration of wifiReceiver, so the first delivery after each
     * registration is dropped and only later hotspot changes act.
     */
    private boolean skipFirstWifiEvent = true;
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (skipFirstWifiEvent) {
                skipFirstWifiEvent = false;
                return;
            }
            final String action = intent.getAction();
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {

                final int extra_wifi_state = intent.getIntExtra("wifi_state", 0);
                // Only the last decimal digit of the extra is compared: for example 13 becomes 3,
                // equal to WIFI_STATE_ENABLED, and 11 becomes 1, equal to WIFI_STATE_DISABLED; any
                // other digit leaves both flags false and the event is ignored.
                final int actualState = extra_wifi_state % 10;
                final boolean hotspotStarted = WifiManager.WIFI_STATE_ENABLED == actualState;
                final boolean hotspotStopped = WifiManager.WIFI_STATE_DISABLED == actualState;

                // A stopped hotspot stops the server only when the StopOnHotspotStopped preference
                // is on; otherwise it falls through to an interface refresh like a started
                // hotspot.
                if (hotspotStopped && PersistentUriStore.getBoolean(context, "garnovan.sshserver.StopOnHotspotStopped", false)) {
                    if (isServerRunning()) {
                        stopServer();
                    }
                } else if (hotspotStarted || hotspotStopped) {
                    // Waits 1.5 seconds on its own thread so the receiver returns at once;
                    // refreshInterfaces then starts a second worker of its own.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                // ignored
                            }
                            refreshInterfaces(true);
                        }
                    }.start();
                }
            }
        }
    };

    /**
     * Merges the current interface list into ifaceStates on a worker thread, then notifies
     * listeners and rebuilds the notification on the main thread.
     */
    private void refreshInterfaces(final boolean isConnected) {
        logger.debug("onConnectivityChanged: " + isConnected);

        // Created on the calling thread but bound to the main looper, so the posted callback runs
        // on the UI thread whatever thread called refreshInterfaces.
        final Handler temp = new Handler(Looper.getMainLooper());
        new Thread() {
            private void notifyListenersOnUi(final boolean isConnected) {
                // Listeners hear nothing while the server is stopped, and no notification is
                // rebuilt then either.
                synchronized (LOCK) {
                    if (isServerRunning()) {
                        for (final ServiceListener listener : listeners) {
                            if (listener != null) {
                                listener.onConnectivityChanged(isConnected);
                            }
                        }
                        updateNotification();
                    }
                }
            }

            @Override
            public void run() {
                boolean interfacesUpdated = false;
                final List<NetworkInterfaceInfo> list = UserSource.NetworkTools.getInterfaces();
                for (final NetworkInterfaceInfo iface : list) {
                    // An interface already known only gets its address refreshed, so its enabled
                    // flag is kept; interfaces that have vanished stay in the map.
                    final InterfaceState previous = ifaceStates.get(iface.getName());
                    if (previous != null) {
                        previous.address = iface.getAddress();
                    } else {
                        // A newly seen name gets a fresh entry whose enabled flag is then set from
                        // the saved selection by updateInterfaceStates.
                        final InterfaceState temp = new InterfaceState();
                        temp.address = iface.getAddress();
                        temp.name = iface.getName();
                        ifaceStates.put(iface.getName(), temp);
                        interfacesUpdated = true;
                    }
                }
                if (interfacesUpdated) {
                    // false suppresses notification here because the posted callback below already
                    // rebuilds the notification and tells listeners.
                    updateInterfaceStates(false);
                }
                // Posted even when nothing changed, so listeners always receive the new
                // connectivity value.
                temp.post(() -> notifyListenersOnUi(isConnected));

            }
        }.start();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returns LocalBinder, so clients in the same process call getService and use this
        // instance directly.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = LogManager.getLogger(getClass().getSimpleName());
        // At ERROR level the debug calls throughout this class produce no output.
        logger.setLevel(Level.ERROR);
        logger.debug("+++onCreate+++");
        context = this.getApplicationContext();
        broadcastManager = BroadcastManager.getInstance(this);
        database = AppDatabase.getInstance();
        // Handler on the main looper; updateNotification and shutdownServer both queue work on it.
        handler = new ServiceHandler(context);
        sessionRegistry = SessionRegistry.getInstance();
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Created once per service; it is acquired only in onServerStarted or on a setting
            // change, and released in shutdownServer.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SshService.class.getName());
            wakeLockEnabled = PersistentUriStore.getBoolean(context, "garnovan.sshserver.WakeLock", false);
        }
        sftpLogEnabled = PersistentUriStore.getBoolean(context, "garnovan.sshserver.SftpLogEnable", false);
        // Registers for network changes, which arrive in onNetworkStateChanged; onDestroy removes
        // the registration.
        initUserSource();
    }

    @Override
    public void onDestroy() {
        logger.debug("+++onDestroy+++");
        // Listeners are cleared before shutdownServer, so its onServerStateChanged calls reach no
        // one during destruction.
        clearListeners();
        unregisterNetworkListener();
        // true skips the quick tile stop intent, which is only sent for an ordinary stop.
        shutdownServer(true);
        sessionRegistry.destroy();
        logger.debug("+++Service destroyed+++");
        // Removes the foreground notification now, without waiting for the delayed
        // stopForegroundSafely that shutdownServer may have queued.
        stopForeground(true);
        ((MainApplication) getApplication()).onServiceDestroyed();
    }

    @SuppressLint("WakelockTimeout")
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // With START_STICKY the system may restart the service with a null intent; that case does
        // nothing and the server is not restarted.
        if (intent != null) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                logger.debug("+++onStartCommand+++");
                // Checked as one else-if chain, so an intent carrying several event keys triggers
                // only the first match in this order.
                if (bundle.containsKey("Event.ServiceStartOnBoot")) {
                    logger.debug("Service started on boot");
                    // A boot start obeys the StartOnBoot preference; the Wi-Fi, power and explicit
                    // start events below start without any preference check.
                    if (PersistentUriStore.isEnabled(context, "garnovan.sshserver.StartOnBoot")) {
                        startServer();
                    }
                } else if (bundle.containsKey("Event.ServiceStartOnWifiDetected")) {
                    final boolean start = bundle.getBoolean("Event.ServiceStartOnWifiDetected");
                    if (start) {
                        startServer();
                    } else {
                        stopServer();
                    }
                } else if (bundle.containsKey("Event.ServiceStartOnPower")) {
                    final boolean start = bundle.getBoolean("Event.ServiceStartOnPower");
                    if (start) {
                        startServer();
                    } else {
                        stopServer();
                    }
                } else if (bundle.containsKey("Event.ServerStart")) {
                    startServer();
                } else if (bundle.containsKey("Event.ServerStop")) {
                    stopServer();
                } else if (bundle.containsKey("Event.UserRemoved")) {
                    // Empty or missing names are ignored; removal works on the live server
                    // components only.
                    String uname = bundle.getString("Event.UserRemoved");
                    if (!TextUtils.isEmpty(uname)) {
                        removeUserAccess(uname);
                    }
                } else if (bundle.containsKey("Event.UserAdded")) {
                    final String uname = bundle.getString("Event.UserAdded");
                    if (!TextUtils.isEmpty(uname)) {
                        // User events look the user up again in the database; a name with no row
                        // is ignored.
                        final User u = AppDatabase.getInstance().getUserByName(uname);
                        if (u != null) {
                            addUserToServer(u);
                        }
                    }
                } else if (bundle.containsKey("Event.UserChanged")) {
                    final String uname = bundle.getString("Event.UserChanged");
                    if (!TextUtils.isEmpty(uname)) {
                        final User u = AppDatabase.getInstance().getUserByName(uname);
                        if (u != null) {
                            onUserChanged(u);
                        }
                    }
                } else if (bundle.containsKey("Event.UserActivationChanged")) {//enable/disable user
                    final String uname = bundle.getString("Event.UserActivationChanged");
                    if (!TextUtils.isEmpty(uname)) {
                        final User u = AppDatabase.getInstance().getUserByName(uname);
                        if (u != null) {
                            onUserActivationChanged(u);
                        }
                    }
                } else if (bundle.containsKey("Event.WakeLockSettingChanged")) {
                    // Takes effect at once: the lock is acquired only while the server runs and is
                    // not already held, and released whenever it is held.
                    wakeLockEnabled = bundle.getBoolean("Event.WakeLockSettingChanged");
                    if (wakeLockEnabled) {
                        if (isServerRunning() && !wakeLock.isHeld()) {
                            wakeLock.acquire();
                        }
                    } else {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                }
            }
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void initUserSource() {
        userSource = UserSource.NetworkTools.create(this);
        userSource.addListener(this);
    }

    public void addListener(final ServiceListener listener) {
        // Duplicate detection uses equals, so the same listener registered twice is kept once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(final ServiceListener r) {
        listeners.remove(r);
    }

    private void clearListeners() {
        listeners.clear();
    }

    public void setSftpLogEnabled(final boolean enabled) {
        sftpLogEnabled = enabled;
    }

    public void updateInterfaceStates(final boolean notify) {
        // With no saved Interfaces key, every interface counts as enabled; once the key exists
        // only the names in it do, so a saved empty set enables none. For example, {"wlan0"}
        // enables wlan0 and disables rmnet0, while no key enables both.
        final boolean isNoInterfaceSelected = !PersistentUriStore.contains(context, "garnovan.sshserver.Interfaces");
        final Set<String> arrIfaces = PersistentUriStore.getStringSet(context, "garnovan.sshserver.Interfaces");
        for (final String selectedIface : arrIfaces) {
            // Selected names not yet seen on the device get placeholder entries with no address,
            // so the choice is recorded before the interface appears.
            if (ifaceStates.get(selectedIface) == null) {
                final InterfaceState temp = new InterfaceState();
                temp.enabled = true;
                temp.name = selectedIface;
                ifaceStates.put(selectedIface, temp);
            }
        }
        for (final InterfaceState state : ifaceStates.values()) {
            state.enabled = isNoInterfaceSelected || arrIfaces.contains(state.name);
        }
        // Listeners and notification are refreshed only when asked and only while the server runs.
        if (notify && isServerRunning()) {
            updateNotification();
            for (final ServiceListener listener : listeners) {
                if (listener != null) {
                    listener.onClientsChanged();
                }
            }
        }
    }

    public int getActivePort() {
        // Example: with port 2222 and the native forwarder up this returns 22; with the forwarder
        // down it returns 2222, and after shutdown -1.
        return nativeOpen ? 22 : port;
    }

    /**
     * Intersects live interfaces with enabled states by name, so placeholder entries without a
     * live interface are never listed, and each result is a new NetworkInterfaceInfo.
     */
    public List<NetworkInterfaceInfo> getActiveHosts() {
        final List<NetworkInterfaceInfo> list = new ArrayList<>();
        final List<NetworkInterfaceInfo> interfaces = UserSource.NetworkTools.getInterfaces();
        for (final NetworkInterfaceInfo iface : interfaces) {
            boolean isEnabled = false;
            final String name = iface.getName();
            for (final InterfaceState state : ifaceStates.values()) {
                if (state.enabled && state.name != null && state.name.equals(name)) {
                    isEnabled = true;
                    break;
                }

            }
            if (isEnabled) {
                list.add(new NetworkInterfaceInfo(iface.getAddress(), name));
            }
        }
        return list;
    }

    public boolean hasNetworkConnection(final Context context) {
        final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (conn != null) {
            // On API 26 and later, connected means the active network carries cellular, Wi-Fi or
            // ethernet transport; a SecurityException leaves it false.
            if (AndroidVersion.isAtLeast(26)) {
                try {
                    final NetworkCapabilities capabilities = conn.getNetworkCapabilities(conn.getActiveNetwork());
                    connected = capabilities != null &&
                            (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                } catch (SecurityException e) {
                    // empty
                }
            }
            // Falls back to the deprecated NetworkInfo check on older versions and whenever the
            // capabilities check gave false.
            if (!connected) {
                try {
                    final NetworkInfo info = conn.getActiveNetworkInfo();
                    connected = info != null && info.isConnected();
                } catch (Exception e) {
                    // empty
                }
            }
        }
        return connected;
    }

    public boolean isServerRunning() {
        // A server that is closing counts as stopped even before shutdownServer sets it to null.
        return server != null && !server.isClosing() && !server.isClosed();
    }

    public boolean isUserConnected(final String uname) {
        // Counts entries that sessionEvent added on authentication and sessionClosed removes.
        return sessionRegistry.countByUser(uname) > 0;
    }

    /**
     * An edit is applied as remove then add, so old passwords, keys and shell settings are
     * dropped; a disabled user is only removed because addUserToServer skips it.
     */
    private void onUserChanged(final User user) {
        removeUserAccess(user.getUsername());
        addUserToServer(user);
    }

    private void onUserActivationChanged(final User user) {
        // Enabling or disabling goes through the same remove-then-add path, so a disabled user
        // loses access at once and an enabled one regains it.
        onUserChanged(user);
    }

    private void removeUserAccess(final String uname) {
        // With no server nothing happens; startServer loads every user from the database on the
        // next start.
        if (server != null) {
            ((UserAuthenticator) server.getPasswordAuthenticator()).removeUserByName(uname);
            ((KeyParser) server.getPublickeyAuthenticator()).removeUserByName(uname);
            ((ShellFactory) server.getShellFactory()).removeUserByName(uname);
        }
    }

    /**
     * Creates and starts the SSH server if not already started.
     * <p>
     * The service checks if a server is already running. If not, it initializes
     * the server with all necessary configurations like authenticators, session
     * factory and shell factory.
     * </p>
     */
    private void startServer() {
        // Port fallback: 2222 when the default_port resource is not a number, and a stored SshPort
        // preference overrides either; for example a resource of "2022" and no stored value gives
        // 2022.
        int defaultPort = 2222;
        try {
            defaultPort = Integer.valueOf(getString(R.string.default_port));
        } catch (NumberFormatException e) {
            // ignore
        }
        final int port = PersistentUriStore.getInt(context, "garnovan.sshserver.SshPort", defaultPort);
        // shutdownServer sets server to null, so every start after a stop rebuilds the full
        // configuration here.
        if (server == null) {
            if (AndroidVersion.isAtLeast(28)) {
                // On API 28 and later the SSH library is told not to register BouncyCastle as a
                // security provider.
                SecurityUtils.setRegisterBouncyCastle(false);
            }
            server = SshServer.setUpDefaultServer();
            final int defaultTimeout = context.getResources().getInteger(R.integer.default_idle_timeout);
            final int storedTimeout = PersistentUriStore.getInt(context, "garnovan.sshserver.FtpServerTimeout", -1);
            final int idleTimeout;
            // A stored timeout below the minimum, including -1 when unset, falls back to the
            // default; for example a stored 600 passes the check and becomes "600000" in
            // milliseconds below.
            if (storedTimeout >= context.getResources().getInteger(R.integer.minimum_idle_timeout)) {
                idleTimeout = storedTimeout;
            } else {
                idleTimeout = defaultTimeout;
            }

            //connection-related settings and limits
            server.getProperties().put("idle-timeout", String.valueOf(idleTimeout * 1000)); // in milliseconds
            // Fixed rekey interval of 240000 ms, whatever the preferences say.
            server.getProperties().put("rekey-time-limit", String.valueOf(240000)); // 4 minutes
            final String serverName = getString(R.string.app_name) + " - " + getString(R.string.company_name);
            server.getProperties().put("server-identification", serverName);

            // setup user authenticators
            server.setPasswordAuthenticator(new UserAuthenticator());
            server.setPublickeyAuthenticator(new KeyParser());

            //setup commands
            server.setCommandFactory(new ScpCommandFactory());
            // A single SFTP subsystem whose factory reports each request and response back to this
            // service through the SftpEventListener methods.
            final List<NamedFactory<Command>> sftpFactories = new ArrayList<>();
            final AuditingSftpSubsystem.AuditingSftpFactory sftpFactory = new AuditingSftpSubsystem.AuditingSftpFactory();
            sftpFactory.setListener(this);
            sftpFactories.add(sftpFactory);
            server.setSubsystemFactories(sftpFactories);

            final String hostKeyFilename = PersistentUriStore.getString(context, "garnovan.sshserver.HostKeyFilename", "ecdsa256_key.pem");
            final File keyPairFile = new File(context.getFilesDir(), hostKeyFilename);
            final AbstractGeneratorHostKeyProvider keyProvider;
            // Only the exact name sshdserver_ca_cert.pub selects an RSA
            // SimpleGeneratorHostKeyProvider; any other name, including the default
            // ecdsa256_key.pem, uses ECDSA through BouncyCastleHostKeyProvider, with the file kept
            // in the app's internal files directory.
            if ("sshdserver_ca_cert.pub".equals(hostKeyFilename)) {
                keyProvider = new SimpleGeneratorHostKeyProvider(keyPairFile.getPath());
                keyProvider.setAlgorithm("RSA");
            } else {
                keyProvider = new BouncyCastleHostKeyProvider(keyPairFile.getPath());
                keyProvider.setAlgorithm("ECDSA");
            }
            server.setKeyPairProvider(keyProvider);
            final boolean detectDisconnectSignal = PersistentUriStore.getBoolean(context, "garnovan.sshserver.DetectDisconnectSignal", true);
            // Each shell runs /system/bin/sh with -i; the disconnect-signal flag defaults to true.
            server.setShellFactory(new ShellFactory(detectDisconnectSignal, "/system/bin/sh", "-i"));
            server.setTcpipForwardingFilter(new TcpipForwardingFilter());
            server.setFileSystemFactory(new FileSystemFactory(context));
            server.setSessionFactory(new SessionFactory(ifaceStates));
            // Makes this service the SessionListener, so authentications and closes update the
            // registry and notification; shutdownServer removes it.
            server.getSessionFactory().addListener(this);
            server.setIoServiceFactoryFactory(new MinaServiceFactoryFactory());

            // Every stored user is offered to the server, and addUserToServer drops the disabled
            // ones.
            for (final User u : database.getUsers()) {
                addUserToServer(u);
            }
            startSshServer(port);
        } else if (server.isClosed()) {
            // create and start a new server if it was stopped
            server = SshServer.setUpDefaultServer();
            startSshServer(port);
        }
    }

    private void addUserToServer(final User u) {
        // A user is pushed to password auth, public-key auth and the shell factory together, and
        // only when enabled and a server exists.
        if (server != null && u.isEnabled()) {
            ((UserAuthenticator) server.getPasswordAuthenticator()).addUser(u);
            ((KeyParser) server.getPublickeyAuthenticator()).addUser(u);
            ((ShellFactory) server.getShellFactory()).addUser(u);
        }
    }

    @SuppressLint("WakelockTimeout")
    private void startSshServer(final int port) {
        try {
            // The port is stored before binding; if binding fails, stopServer in the catch below
            // resets it to -1.
            this.port = port;
            server.setPort(port);
            server.start();
            // On API 24 and later the quick settings tile service is told about the start;
            // failures to reach it are ignored.
            if (AndroidVersion.isAtLeast(24)) {
                final Intent tileIntent = new Intent(context, QuickTileService.class);
                tileIntent.putExtra("Event.ServerStart", "");
                try {
                    context.startService(tileIntent);
                } catch (Exception ex) {
                    // ignore
                }
            }
            // The notification is queued before the forwarder result is known; getActivePort is
            // read only when the debounced message runs.
            updateNotification();
            nativeOpen = false;
            // Re-armed before registering so the first hotspot broadcast after this start is
            // skipped.
            skipFirstWifiEvent = true;
            registerReceiver(wifiReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
            final boolean useNativePort = PersistentUriStore.isEnabled(this, "garnovan.sshserver.NativeSshPort");
            // With NativeSshPort on, onServerStarted waits for onNativePortResult; the forwarder
            // maps port 22 to the SSH port, using the idle timeout read back as milliseconds and
            // the first user from UserAuthenticator.
            if (useNativePort) {
                final long idleTimeout = Long.parseLong((String) server.getProperties().get("idle-timeout"));
                final User user = ((UserAuthenticator) server.getPasswordAuthenticator()).getFirstUser();
                nativeForwarder = new NativePortForwarder(22, port, user, idleTimeout, this::onNativePortResult);
            } else {
                onServerStarted();
            }
        } catch (final Exception ex) {
            // Any failure in binding or in the steps after it runs a full stop; a stop that throws
            // itself does not hide the original error.
            try {
                stopServer();
            } catch (Exception e) {
                // ignored
            }
            String message = ex.getMessage();
            // A message mentioning bind is replaced with the localized error_port_bound text
            // filled with the port; others pass through unchanged, possibly null.
            if (message != null && message.contains("bind")) {
                message = context.getString(R.string.error_port_bound, port);
            }
            logger.error(ex.getLocalizedMessage());
            for (final ServiceListener r : listeners) {
                if (r != null) {
                    r.onServerStateChanged(false, message);
                }
            }
        }
    }

    private void onServerStarted() {
        // While running, "Event.UserChanged" broadcasts from BroadcastManager reach onStartCommand
        // through commandReceiver.
        broadcastManager.register(commandReceiver, new IntentFilter("Event.UserChanged"));
        for (final ServiceListener r : listeners) {
            if (r != null) {
                r.onServerStateChanged(isServerRunning(), null);
            }
        }
        updateWidgets();

        // Lifetime start counter kept in preferences; for example a stored 4 becomes 5.
        final int count = PersistentUriStore.getInt(this, "garnovan.sshserver.StartSSHServerCount", 0);
        logger.debug("Start Server: " + count);
        PersistentUriStore.putInt(this, "garnovan.sshserver.StartSSHServerCount", count + 1);
        // Held for the whole run only when the setting is on and the lock is not already held.
        if (wakeLockEnabled && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * A failed port-22 forward is not fatal: a toast shows the error, nativeOpen stays false and
     * the server keeps serving on its configured port.
     */
    private void onNativePortResult(final boolean isSuccess, final String errorMsg) {
        if (isSuccess) {
            nativeOpen = true;
        } else {
            Toast.makeText(context, getString(R.string.msg_native_port_open_failed, errorMsg), Toast.LENGTH_SHORT).show();
        }
        onServerStarted();
    }

    private void stopServer() {
        // false marks an ordinary stop, so the quick tile is told about it; onDestroy passes true
        // instead.
        shutdownServer(false);
    }

    private void shutdownServer(final boolean isDestroy) {
        // Unregistered first so no command broadcast can reach onStartCommand while the server is
        // torn down.
        broadcastManager.unregister(commandReceiver);
        if (nativeForwarder != null) {
            nativeForwarder.shutdownForward();
        }
        if (!isDestroy && AndroidVersion.isAtLeast(24)) {
            final Intent tileIntent = new Intent(context, QuickTileService.class);
            tileIntent.putExtra("Event.ServerStop", "");
            try {
                context.startService(tileIntent);
            } catch (Exception ex) {
            }
        }
        if (server != null) {
            try {
                // The session listener is detached first; a failure here is logged and the
                // shutdown goes on.
                server.getSessionFactory().removeListener(this);
            } catch (final Exception ex) {
                logger.error(ex);
            }
            final List<AbstractSession> sessions = server.getActiveSessions();
            if (sessions != null) {
                final String reason = context.getString(R.string.server_stopped);
                for (final AbstractSession session : sessions) {
                    try {
                        // Each active session is disconnected with reason code 0 and the
                        // server_stopped text; one failure is logged and does not stop the loop.
                        session.disconnect(0, reason);
                    } catch (final Exception ex) {
                        logger.error(ex);
                    }
                }
            }
            try {
                server.stop(true);
            } catch (Exception ex) {
                logger.error(ex);
            }
            // Nulling the server forces startServer to rebuild everything next time; port, native
            // flag and session registry are reset with it.
            server = null;
            port = -1;
            nativeOpen = false;
            sessionRegistry.clear();

            // Queued on the same handler that updateNotification clears, so an updateNotification
            // call within the next 300 ms cancels this stopForeground.
            handler.postDelayed(this::stopForegroundSafely, 300);
        }
        try {
            // unregisterReceiver throws when the receiver is not registered, so a second stop or a
            // stop after a failed start is tolerated here.
            unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
            // ignored
        }
        // Listeners are told the server stopped even when no server existed.
        for (final ServiceListener r : listeners) {
            if (r != null) {
                r.onServerStateChanged(false, null);
            }
        }
        updateWidgets();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void unregisterNetworkListener() {
        userSource.removeListener(this);
    }

    private void updateNotification() {
        // Zero sessions gives a null message, which makes ServiceHandler use startForeground
        // rather than notify.
        final int countClients = sessionRegistry.getSessions().size();
        final String clientsMessage;
        if (countClients == 0) {
            clientsMessage = null;
        } else {
            clientsMessage = context.getString(R.string.number_clients, countClients);
        }
        // Drops every pending message and runnable on this handler, so calls within 300 ms of each
        // other collapse into one rebuild built from the latest count.
        handler.removeCallbacksAndMessages(null);
        final Message msg = new Message();
        msg.obj = clientsMessage;
        handler.sendMessageDelayed(msg, 300);
    }

    private void updateWidgets() {
        // Each provider class gets an APPWIDGET_UPDATE broadcast carrying its own widget ids; an
        // exception for one class does not affect the others.
        for (final Class c : WIDGET_CLASSES) {
            try {
                final Intent serviceName = new Intent(this, c);
                serviceName.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                final int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), c));
                if (ids != null) {
                    serviceName.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    sendBroadcast(serviceName);
                }
            } catch (Exception ignored) {
                // ignored
            }
        }
    }

    private void stopForegroundSafely() {
        try {
            stopForeground(true);
        } catch (Exception ex) {
            // ignored
        }
    }

    @SuppressLint("HandlerLeak")
    private class ServiceHandler extends Handler {
        private final Context context;

        ServiceHandler(final Context ctx) {
            // Bound to the main looper, so startForeground and notify run on the UI thread.
            super(Looper.getMainLooper());
            this.context = ctx;
        }

        @Override
        public void handleMessage(final Message msg) {
            try {
                // A null obj means no clients are connected.
                final String clientsMessage = (String) msg.obj;
                final String title = context.getString(R.string.service_running_on_port, getActivePort());
                String message = "";
                try {
                    final List<NetworkInterfaceInfo> hosts = getActiveHosts();
                    final StringBuilder sb = new StringBuilder();
                    for (final NetworkInterfaceInfo host : hosts) {
                        // Each enabled host adds an SSH entry and an SFTP entry, so two hosts give
                        // four entries; the trailing ", " is cut below.
                        sb.append(getString(R.string.host_schema, host.getAddress(), getActivePort())).append(", ");
                        sb.append(getString(R.string.host_sftp_schema, host.getAddress(), getActivePort())).append(", ");
                    }
                    if (sb.length() > 0) {
                        message = sb.substring(0, sb.length() - 2);
                    }
                } catch (Exception ignored) {
                    // ignored
                }

                final Intent stopServer;
                final int pendingFlag;
                // From Android 12 (S) on, a PendingIntent must declare mutability, so
                // FLAG_IMMUTABLE is used there and no flag before.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingFlag = PendingIntent.FLAG_IMMUTABLE;
                } else {
                    pendingFlag = 0;
                }

                stopServer = new Intent(context, CustomBroadcastReceiver.class);
                stopServer.setAction("net.garnovan.android.sshserver.STOP_SERVER");
                final PendingIntent pendingStopServer = PendingIntent.getBroadcast(context, 0, stopServer, pendingFlag);

                final Intent showLog = new Intent(context, MainActivity.class);
                showLog.setAction(Intent.ACTION_VIEW);
                showLog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final PendingIntent pendingShowLog = PendingIntent.getActivity(context, 0, showLog, pendingFlag);
                final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                final NotificationCompat.Builder mBuilder;
                // On API 26 and later the channel is created on every rebuild, with its
                // description set to the current host list.
                if (AndroidVersion.isAtLeast(26)) {
                    final String channelId = "net.garnovan.android.sshserver-1";
                    final NotificationChannel notificationChannel =
                            new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.setDescription(message);
                    notificationChannel.enableLights(false);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setSound(null, null);
                    if (mNotifyMgr != null) {
                        mNotifyMgr.createNotificationChannel(notificationChannel);
                    }
                    mBuilder = new NotificationCompat.Builder(context, channelId);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        mBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
                    }
                } else {
                    mBuilder = new NotificationCompat.Builder(context);
                }
                mBuilder.setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setColor(ContextCompat.getColor(context, R.color.color_primary))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(pendingShowLog)
                        .addAction(R.drawable.ic_stop_black_24dp, getString(R.string.stop_server), pendingStopServer)
                        .setDefaults(0)
                        .setOngoing(true);
                // With no clients the notification with id 1 is posted through startForeground;
                // with clients the same id is updated through notify, with the client count as
                // subtext on API 24+ or content info before.
                if (clientsMessage == null) {
                    startForeground(1, mBuilder.build());
                } else {
                    if (AndroidVersion.isAtLeast(24)) {
                        mBuilder.setSubText(clientsMessage);
                    } else {
                        mBuilder.setContentInfo(clientsMessage);
                    }
                    if (mNotifyMgr != null) {
                        mNotifyMgr.notify(1, mBuilder.build());
                    }
                }
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    @Override
    public void sessionCreated(final Session session) {
    }

    @Override
    public void sessionEvent(final Session session, final Event event) {
        // Only an Authenticated event for a named user that exists in the database is registered;
        // the address falls back to the localized unknown text when it cannot be read.
        if (event == Event.Authenticated && session != null && session.getUsername() != null) {
            logger.debug("Session created: " + session.getUsername());
            final User user = database.getUserByName(session.getUsername());
            if (user != null) {
                logger.debug("Insert logged in user to list of active session!");
                String ip = getString(R.string.unknown);
                try {
                    final InetSocketAddress sockAddr = ((InetSocketAddress) session.getIoSession().getRemoteAddress());
                    ip = sockAddr.getAddress().getHostAddress();
                } catch (Exception ex) {
                    logger.error(ex);
                }
                final Calendar now = Calendar.getInstance();
                final ActiveSession activeSession = new ActiveSession(ip, user, now.getTime(), session);
                sessionRegistry.addSession(activeSession, session);
                updateNotification();
            }
        }
    }

    @Override
    public void sessionClosed(final Session session) {
        // Removal uses the remote address and user when the address can be read, otherwise the
        // session object itself.
        if (session != null && session.getUsername() != null) {
            logger.debug("Disconnected user: " + session.getUsername());
            final User user = database.getUserByName(session.getUsername());
            if (user != null) {
                user.getUsername();
                String key = null;
                try {
                    final InetSocketAddress sockAddr = ((InetSocketAddress) session.getIoSession().getRemoteAddress());
                    key = sockAddr.getAddress().getHostAddress();
                } catch (final Exception ex) {
                    logger.error(ex);
                }
                if (key == null) {
                    sessionRegistry.removeSession(session);
                } else {
                    sessionRegistry.removeUserSession(key, user);
                }
            }
        }
        // The notification is rebuilt only while the server runs, so closes during shutdown do not
        // queue a new notification.
        if (isServerRunning()) {
            updateNotification();
        }
    }

    /**
     * Gives the current time as yyyy/MM/dd HH:mm:ss for SftpLog rows.
     */
    private String currentTimestamp() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        synchronized (sdf) {
            return sdf.format(calendar.getTime());
        }
    }

    @Override
    public void onRequest(final FxpCommandType command, final int type, final String path,
                          final String data, final String msg) {
        logger.debug("onFxpCommandInput: type = " + command + ", id=" + type + ", u=" + path + ", ip=" + data + ", input=" + msg);
        // Requests are stored with 0 in the second field; onResponse stores 1, and both are always
        // logged at debug level.
        if (sftpLogEnabled) {
            final SftpLog log = new SftpLog(
                    currentTimestamp(),
                    0,
                    command.getValue(),
                    type,
                    path,
                    data,
                    0, msg, null);
            ((MainApplication) getApplication()).getLogRepository().insert(log);
        }
    }

    @Override
    public void onResponse(final FxpCommandType command, final int type, final String path,
                           final String data, final String msg) {
        logger.debug("onFxpCommandOutput: type = " + command + ", id=" + type + ", u=" + path + ", ip=" + data + ", output=" + msg);
        if (sftpLogEnabled) {
            final SftpLog log = new SftpLog(
                    currentTimestamp(),
                    1,
                    command.getValue(),
                    type,
                    path,
                    data,
                    0, msg, null);
            ((MainApplication) getApplication()).getLogRepository().insert(log);
        }
    }

    @Override
    public void onOperation(final FxpCommandType command, final String srcPath, final String dstPath) {
        if (srcPath != null) {
            try {
                FileUtils.delete(context, new File(srcPath));
            } catch (Exception ex) {
                //ignore
            }
        }
        if (dstPath != null) {
            try {
                FileUtils.delete(context, new File(dstPath));
            } catch (Exception ex) {
                //ignore
            }
        }
    }

    @Override
    public void onTwoPathRequest(final FxpCommandType command, final int type, final String srcPath,
                                 final String data, final String msg, final String dstPath) {
        logger.debug("onFxpCommandInputPaths: type = " + command + ", id=" + type + ", u=" + srcPath + ", ip=" + data + ", path1=" + msg +
                ", path2=" + dstPath);
        // Stored like a one-path request with 0, the destination path filling the final field.
        if (sftpLogEnabled) {
            final SftpLog log = new SftpLog(
                    currentTimestamp(),
                    0,
                    command.getValue(),
                    type,
                    srcPath,
                    data,
                    0, msg, dstPath);
            ((MainApplication) getApplication()).getLogRepository().insert(log);
        }
    }

    @Override
    public void onNetworkStateChanged(final UserSource.NetworkChangeEvent event) {
        // Every network event re-checks connectivity and re-reads interfaces, whatever kind of
        // change it reports.
        refreshInterfaces(hasNetworkConnection(context));
    }

    /**
     * Returned by onBind; gives bound clients the service instance for addListener,
     * isServerRunning and the other public methods.
     */
    public class LocalBinder extends Binder {

        public SshService getService() {
            return SshService.this;
        }

    }
}
