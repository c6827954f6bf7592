/*
 * Stand-in for Google Play services' availability check (com.google.android.gms.common.
 * GooglePlayServicesUtil), which no registry here serves. The location stand-in needs only
 * Android's own LocationManager, so it is always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error is ever reported, so there is no dialog to show. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
