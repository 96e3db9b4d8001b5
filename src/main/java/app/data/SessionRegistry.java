/*
 * A singleton list of active logins, keyed by address and username. addSession merges a new
 * connection into an existing entry or adds a new entry. Removal drops a connection, and drops the
 * entry once its count reaches zero. Each change is then reported to the listeners. The list is
 * guarded by this object's monitor, but listeners are called outside it, and the copy-on-write
 * listener list lets listeners add or remove themselves during a callback.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.listener.SessionListener;
import app.model.ActiveSession;
import app.model.User;

import org.apache.sshd.common.Session;

/**
 * The logged-in sessions, one entry per user and address, each counting its connections.
 */
public final class SessionRegistry {

    private static final SessionRegistry INSTANCE = new SessionRegistry();

    private final List<ActiveSession> sessions = new ArrayList<>();
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();

    private SessionRegistry() {
    }

    public static SessionRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * A copy, safe to keep while sessions come and go.
     */
    public synchronized List<ActiveSession> getSessions() {
        // The list is copied, but its entries are the live objects, so their connection lists can
        // still change.
        return new ArrayList<>(sessions);
    }

    public void addSession(ActiveSession activeSession, Session session) {
        ActiveSession added = activeSession;
        synchronized (this) {
            ActiveSession existing = find(activeSession.getIp(), activeSession.getUser());
            // A first connection from this address and user adds the given entry as it is. A later
            // connection joins the existing entry, and that existing entry is the one reported.
            if (existing == null) {
                sessions.add(activeSession);
            } else if (!existing.getSessions().contains(session)) {
                existing.getSessions().add(session);
                added = existing;
            }
        }
        for (SessionListener listener : listeners) {
            listener.onSessionOpened(added);
        }
    }

    public void removeSession(Session session) {
        ActiveSession removed = null;
        synchronized (this) {
            for (ActiveSession activeSession : sessions) {
                // The first entry holding the session wins. A session that no entry holds changes
                // nothing and notifies no one.
                if (activeSession.getSessions().remove(session)) {
                    removed = activeSession;
                    break;
                }
            }
            if (removed != null && removed.getConnectionCount() == 0) {
                sessions.remove(removed);
            }
        }
        if (removed != null) {
            notifyClosed(removed);
        }
    }

    /**
     * Ends one connection of the user from that address.
     */
    public void removeUserSession(String ip, User user) {
        ActiveSession removed;
        synchronized (this) {
            removed = find(ip, user);
            if (removed == null) {
                return;
            }
            // Drops the first connection in the entry's list; which session that is depends on the
            // order the sessions were added.
            removed.getSessions().remove(0);
            if (removed.getConnectionCount() == 0) {
                sessions.remove(removed);
            }
        }
        notifyClosed(removed);
    }

    public synchronized int countByUser(String username) {
        // Sums across addresses: a user with two connections from one address and one from another
        // counts 3.
        int count = 0;
        for (ActiveSession activeSession : sessions) {
            if (activeSession.getUser().getUsername().equals(username)) {
                count += activeSession.getConnectionCount();
            }
        }
        return count;
    }

    public void clear() {
        synchronized (this) {
            sessions.clear();
        }
        for (SessionListener listener : listeners) {
            listener.onSessionListChanged();
        }
    }

    /**
     * Clears the list and drops every listener.
     */
    public void destroy() {
        // Listeners get onSessionListChanged before they are dropped.
        clear();
        listeners.clear();
    }

    public void addListener(SessionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    private ActiveSession find(String ip, User user) {
        for (ActiveSession activeSession : sessions) {
            // Users match by username, not by object identity.
            if (activeSession.getIp().equals(ip) && activeSession.getUser().getUsername().equals(user.getUsername())) {
                return activeSession;
            }
        }
        return null;
    }

    private void notifyClosed(ActiveSession session) {
        for (SessionListener listener : listeners) {
            listener.onSessionClosed(session);
        }
    }
}
