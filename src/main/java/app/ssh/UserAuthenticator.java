/*
 * Checks SSH password logins against this instance's own user table, which is filled through
 * addUser and removeUserByName. Every method holds the instance lock, so the table can change
 * while logins are being checked.
 */
package app.ssh;

import java.util.LinkedHashMap;
import java.util.Map;

import app.model.User;

import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;

/**
 * Password logins of the users the server was given. A user whose password login is disabled is
 * refused; the anonymous user takes any password.
 */
public class UserAuthenticator implements PasswordAuthenticator {

    /**
     * Insertion order is kept so getFirstUser returns the earliest added user. Re-adding an
     * existing name replaces its value but keeps its place.
     */
    private final Map<String, User> users = new LinkedHashMap<>();

    public synchronized void addUser(User user) {
        users.put(user.getUsername(), user);
    }

    public synchronized void removeUserByName(String username) {
        users.remove(username);
    }

    /**
     * The first user added, or null when there is none.
     */
    public synchronized User getFirstUser() {
        return users.isEmpty() ? null : users.values().iterator().next();
    }

    @Override
    public synchronized boolean authenticate(String username, String password, ServerSession session) {
        User user = users.get(username);
        // Unknown, disabled and password-disabled users are all refused the same way.
        if (user == null || !user.isEnabled() || user.isPasswordAuthDisabled()) {
            return false;
        }
        // Users that are not anonymous need an exact, case-sensitive match with the stored
        // password.
        return user.isAnonymous() || user.getPassword().equals(password);
    }
}
