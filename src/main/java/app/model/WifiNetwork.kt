/*
 * Equality and hash use the SSID alone, so a set keeps one entry per network whatever its checked
 * or stale flags; checked is seen from Java as isChecked.
 */
package app.model

/**
 * A Wi-Fi network by SSID; two entries with the same SSID are the same network. A stale one is
 * saved but no longer configured on the device.
 */
class WifiNetwork(val ssid: String, @get:JvmName("isChecked") var checked: Boolean, var stale: Boolean = false) {

    override fun equals(other: Any?): Boolean = other is WifiNetwork && other.ssid == ssid

    override fun hashCode(): Int = ssid.hashCode()
}
