/*
 * Stand-in for Google Play services' client callbacks (com.google.android.gms.common.
 * GooglePlayServicesClient), which no registry here serves. Only the two callback interfaces that
 * SettingsActivity implements for the LocationClient stand-in.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
