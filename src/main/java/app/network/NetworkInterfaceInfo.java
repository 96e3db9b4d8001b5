/*
 * Immutable pair of an address string and the name of its interface; an interface with two
 * addresses yields two instances.
 */
package app.network;

/**
 * One address of a network interface of the device.
 */
public class NetworkInterfaceInfo {

    private final String address;
    private final String name;

    public NetworkInterfaceInfo(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
