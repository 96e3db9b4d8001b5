/*
 * onClientsChanged carries no data, so a listener must read the new addresses and clients back
 * from the service itself.
 */
package app.listener;

/**
 * Told by SshService when its server starts or stops (with the error of a failed start), when the
 * network changes while it runs, and when the bound addresses or clients change.
 */
public interface ServiceListener {
    void onServerStateChanged(boolean started, String error);

    void onConnectivityChanged(boolean connected);

    void onClientsChanged();
}
