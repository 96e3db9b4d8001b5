/*
 * Because calls may arrive on server threads, a listener that updates views must move that work to
 * the main thread itself.
 */
package app.listener;

import app.model.ActiveSession;

/**
 * Told by SessionRegistry when a login opens, closes, or the list is cleared. Calls may come from
 * the server's threads.
 */
public interface SessionListener {
    void onSessionListChanged();

    void onSessionOpened(ActiveSession session);

    void onSessionClosed(ActiveSession session);
}
