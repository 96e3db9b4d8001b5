/*
 * Groups one user's SSH sessions from one address under a single login time. The constructor
 * records the first session, and later ones are added through the live list that getSessions
 * returns, whose size getConnectionCount reports.
 */
package app.model;

import org.apache.sshd.common.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A logged-in user from one address; further connections of the same user from that address are
 * counted in it.
 */
public class ActiveSession {

    private final String ip;
    private final User user;
    private final Date loginTime;
    /**
     * Never empty after construction, since the constructor adds the first session.
     */
    private final List<Session> sessions = new ArrayList<>();

    public ActiveSession(String ip, User user, Date loginTime, Session session) {
        this.ip = ip;
        this.user = user;
        this.loginTime = loginTime;
        sessions.add(session);
    }

    public String getIp() {
        return ip;
    }

    public User getUser() {
        return user;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    /**
     * For example, three sessions from the same address give 3.
     */
    public int getConnectionCount() {
        return sessions.size();
    }
}
