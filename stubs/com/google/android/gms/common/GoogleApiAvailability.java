/*
 * Stand-in for Google Play services' GoogleApiAvailability, which asks the Play services app on
 * the device and is not rebuilt here: it reports the services as present.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Ignores the context, which the library uses to inspect the device.
        return ConnectionResult.SUCCESS;
    }
}
