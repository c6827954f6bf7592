/*
 * Stand-in for Google Play services' location request (com.google.android.gms.location.
 * LocationRequest), which no registry here serves. The LocationClient stand-in reads the interval
 * only; every provider of the LocationManager is asked whatever the priority.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 1;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 2;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval;
    private long mFastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    long getInterval() {
        return mInterval;
    }
}
