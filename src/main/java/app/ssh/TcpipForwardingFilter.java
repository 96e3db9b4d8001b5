/*
 * Answers Apache SSHD's forwarding checks with fixed values that are the same for every session
 * and address.
 */
package app.ssh;

import org.apache.sshd.common.ForwardingFilter;
import org.apache.sshd.common.Session;
import org.apache.sshd.common.SshdSocketAddress;

/**
 * Lets clients forward TCP ports both ways; agent and X11 forwarding have nothing to reach on a
 * phone and are refused.
 */
public class TcpipForwardingFilter implements ForwardingFilter {

    @Override
    public boolean canForwardAgent(Session session) {
        return false;
    }

    @Override
    public boolean canForwardX11(Session session) {
        return false;
    }

    @Override
    public boolean canListen(SshdSocketAddress address, Session session) {
        // Remote forwarding: any requested listen address and port is accepted, with no per-user
        // check.
        return true;
    }

    @Override
    public boolean canConnect(SshdSocketAddress address, Session session) {
        // Local forwarding: connections to any target address are allowed.
        return true;
    }
}
