/*
 * One callback carries the bound SshService or reports it gone; the other carries a service error
 * with a critical flag.
 */
package app.listener;

import net.garnovan.android.sshserver.service.SshService;

/**
 * Told by the application when its SshService is bound or gone, and of the service's errors.
 */
public interface ServerListener {
    void onServiceStateChanged(boolean state, SshService service);

    void onServiceError(boolean critical, String msg);
}
