/*
 * Stand-in for the Vungle ad SDK's logger (an ad network, not rebuilt here): debug messages go to
 * Android's log.
 */
package com.vungle.warren;

import android.util.Log;

public final class VungleLogger {

    private VungleLogger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
