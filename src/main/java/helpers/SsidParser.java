/*
 * Normalizes a reported SSID with two checks in turn: unknown values first, then surrounding
 * quotes.
 */
package helpers;

/**
 * Reads the SSID that Wi-Fi info gives: without its quotes, or null when it is unknown.
 */
public final class SsidParser {

    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private SsidParser() {
    }

    public static String parse(String ssid) {
        if (ssid == null || ssid.isEmpty() || UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        // Quotes come off only as a pair, so "Home" gives Home; a lone quote character is returned
        // as it is.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
