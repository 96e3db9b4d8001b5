/*
 * Holds the process-wide binding to SshService. onCreate sets up startup, the database and the log
 * repository, applies the stored night mode, then binds. On connect, the service is stored, this
 * object is registered as its listener, and every ServerListener is told true with the service. A
 * disconnect or onServiceDestroyed clears the service and tells the listeners false with null, and
 * server errors reach the same listeners through onServerStateChanged.
 */
package net.garnovan.android.sshserver;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.data.AppDatabase;
import app.data.LogRepository;
import app.listener.ServerListener;
import app.listener.ServiceListener;
import app.startup.AppStartup;
import app.storage.AppUtils;
import appconfig.PlayStoreConfig;
import iap.BillingManager;
import net.garnovan.android.sshserver.service.SshService;
import net.garnovan.android.support.BaseApplication;
import store.InstallSourceInfo;

/**
 * The application: opens the store, applies the saved night mode, and binds SshService for as
 * long as the app runs, telling its listeners when the service comes and goes and of its errors.
 */
public class MainApplication extends BaseApplication implements ServiceListener {

    /**
     * Null until the connection arrives and null again after the service goes; the activity, tile
     * and widget all check for null before use.
     */
    private SshService sshService;
    private LogRepository logRepository;
    /**
     * Copy-on-write lets listeners add or remove themselves during a notification loop without a
     * ConcurrentModificationException.
     */
    private final List<ServerListener> serverListeners = new CopyOnWriteArrayList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of any other type is ignored, which leaves sshService null and the
            // listeners untold.
            if (binder instanceof SshService.LocalBinder) {
                sshService = ((SshService.LocalBinder) binder).getService();
                sshService.addListener(MainApplication.this);
                for (ServerListener listener : serverListeners) {
                    listener.onServiceStateChanged(true, sshService);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // When the service's process dies, listeners hear the same as on destruction.
            onServiceDestroyed();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppStartup.init(this);
        // The database must be initialized before getInstance supplies the DAO for the repository
        // on the next line.
        AppDatabase.init(this);
        logRepository = new LogRepository(AppDatabase.getInstance().getDao());
        AppCompatDelegate.setDefaultNightMode(AppUtils.getNightMode(this).value);
        bindSshService();
    }

    /**
     * Binds the service, which creates it; the activity binds it again whenever it is gone.
     */
    public void bindSshService() {
        // BIND_AUTO_CREATE creates the service when it is absent and keeps it alive while the
        // binding holds.
        bindService(new Intent(this, SshService.class), connection, BIND_AUTO_CREATE);
    }

    /**
     * The rewarded ad's time-limited ad-free period survives a restart.
     */
    @Override
    protected void initBilling() {
        BillingManager.Factory.getInstance().init(this, true, true);
    }

    @Override
    public InstallSourceInfo createMarket() {
        return new PlayStoreConfig();
    }

    @Override
    public String getAppId() {
        return getPackageName();
    }

    @Override
    public String getMainProcessName() {
        return getPackageName();
    }

    public SshService getSshService() {
        return sshService;
    }

    public LogRepository getLogRepository() {
        return logRepository;
    }

    /**
     * A listener added while the service is bound is told of it at once.
     */
    public void addServiceListener(ServerListener listener) {
        // A listener added twice is stored once, but if the service is bound it is told again on
        // each add.
        if (!serverListeners.contains(listener)) {
            serverListeners.add(listener);
        }
        if (sshService != null) {
            listener.onServiceStateChanged(true, sshService);
        }
    }

    public void removeServiceListener(ServerListener listener) {
        serverListeners.remove(listener);
    }

    public void onServiceDestroyed() {
        // Clearing the field first means a listener that calls getSshService during the loop sees
        // null.
        sshService = null;
        for (ServerListener listener : serverListeners) {
            listener.onServiceStateChanged(false, null);
        }
    }

    /**
     * A failed start is passed on to the screens as an error that they show.
     */
    @Override
    public void onServerStateChanged(boolean started, String error) {
        // Only calls that carry an error reach the listeners; a successful start or stop is not
        // passed on.
        if (error != null) {
            for (ServerListener listener : serverListeners) {
                listener.onServiceError(false, error);
            }
        }
    }

    /**
     * Connectivity and client changes are not passed on to the listeners.
     */
    @Override
    public void onConnectivityChanged(boolean connected) {
    }

    @Override
    public void onClientsChanged() {
    }
}
