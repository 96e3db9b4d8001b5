/*
 * Mutable holder of an interface's name, address and enabled flag.
 */
package app.model;

/**
 * A network interface as the server sees it: its address, and whether connections may arrive on it.
 */
public class InterfaceState {
    public String name;
    public String address;
    public boolean enabled;
}
