/*
 * Screens each incoming connection by the local address it arrived on, before the normal session
 * is built. A connection on an address whose state is disabled is ended instead of getting a
 * session. The map is read again on every connection, so changes to it apply from the next
 * connection on.
 */
package app.ssh;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import app.model.InterfaceState;

import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.common.session.AbstractSession;

/**
 * Refuses a connection that arrives on a known interface that is not enabled; the states map is
 * the service's live one.
 */
public class SessionFactory extends org.apache.sshd.server.session.SessionFactory {

    private final Map<String, InterfaceState> interfaceStates;

    public SessionFactory(Map<String, InterfaceState> interfaceStates) {
        this.interfaceStates = interfaceStates;
    }

    @Override
    protected AbstractSession doCreateSession(IoSession ioSession) throws Exception {
        // The local address as text is compared by string equality with each state's address, so
        // both must use the same textual form.
        String local = ((InetSocketAddress) ioSession.getLocalAddress()).getAddress().getHostAddress();
        for (InterfaceState state : interfaceStates.values()) {
            // An enabled state, or one with a different address, lets the loop go on; the first
            // disabled match ends it.
            if (!state.enabled && local.equals(state.address)) {
                // The socket is closed before the throw, so the refused client is dropped and not
                // left waiting.
                ioSession.close(true);
                throw new IOException("Connections on " + state.name + " are not enabled");
            }
        }
        return super.doCreateSession(ioSession);
    }
}
