/*
 * Holds the Wi-Fi start setting key that the receiver reads before any SSID check.
 */
package net.garnovan.android.sshserver;

/**
 * Settings keys shared by several screens and the receiver.
 */
public final class PrefKeys {
    public static final String START_ON_WIFI_DETECTED = "garnovan.sshserver.StartOnWifiDetected";

    private PrefKeys() {
    }
}
