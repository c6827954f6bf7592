/*
 * Stand-in for Google Play services' location client (com.google.android.gms.location.
 * LocationClient, the API before 6.5), which no registry here serves. It works on Android's own
 * LocationManager: the last location is the newest last-known fix of its providers, and updates
 * come from every provider but the passive one. Callbacks arrive on the main looper.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

    private final Context mContext;
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;
    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean mConnected;
    private boolean mConnecting;

    private final Runnable mConnect = new Runnable() {
        @Override
        public void run() {
            mConnecting = false;
            if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                mConnected = true;
                mCallbacks.onConnected(null);
            } else {
                mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.PERMISSION_DENIED));
            }
        }
    };

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean hasPermission(String permission) {
        return mContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void connect() {
        if (!mConnected && !mConnecting) {
            mConnecting = true;
            mHandler.post(mConnect);
        }
    }

    /**
     * Unlike Play services, the stub drops every update request here, and it does so even on a
     * client that never connected.
     */
    public void disconnect() {
        mHandler.removeCallbacks(mConnect);
        mConnecting = false;
        for (android.location.LocationListener listener : mListeners.values()) {
            mLocationManager.removeUpdates(listener);
        }
        mListeners.clear();
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Null while not connected or when no provider has a fix. */
    public Location getLastLocation() {
        Location last = null;
        if (mConnected) {
            for (String provider : mLocationManager.getAllProviders()) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        }
        return last;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        mListeners.put(listener, forward);
        for (String provider : mLocationManager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // The request's interval becomes each provider's minimum time, with no minimum
                // distance. The fastest interval is never passed on, unlike Play services, where
                // it bounds how often updates may arrive.
                mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
            }
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forward = mListeners.remove(listener);
        if (forward != null) {
            mLocationManager.removeUpdates(forward);
        }
    }
}
