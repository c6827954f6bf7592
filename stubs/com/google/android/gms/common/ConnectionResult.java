/*
 * Stand-in for Google Play services' connection result (com.google.android.gms.common.
 * ConnectionResult), which no registry here serves. The LocationClient stand-in fails only when the
 * app holds no location permission, which nothing here can resolve.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    /** The app holds neither location permission. */
    public static final int PERMISSION_DENIED = 1;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution");
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
