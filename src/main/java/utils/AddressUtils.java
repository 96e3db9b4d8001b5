package utils;

import java.net.InetAddress;

/**
 * Tells local-network addresses from public ones.
 */
public final class AddressUtils {

    private AddressUtils() {
    }

    /**
     * True for private, loopback and link-local addresses; false for public or unparsable ones.
     */
    public static boolean isPrivateAddress(String address) {
        try {
            // getByName parses a literal IP directly but resolves a host name through DNS.
            InetAddress inet = InetAddress.getByName(address);
            return inet.isSiteLocalAddress() || inet.isLoopbackAddress() || inet.isLinkLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }
}
