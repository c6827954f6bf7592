/*
 * Holds the app-wide device list, which is loaded from Config on first use and written back after
 * each change, and routes device commands to NetworkService. Commands sent while the service is
 * unbound are queued and a bind is requested. When the connection arrives, the queue is drained.
 * Each send restarts a 30-second timer, and when it fires the service is unbound, so the binding
 * lasts only while commands keep coming. Other classes reach the instance through getInstance and
 * the event bus created in onCreate through getBus.
 */
package com.mimeren.lightwaverf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;
import com.mimeren.lightwaverf.container.Device;
import com.mimeren.lightwaverf.container.HubDevice;
import com.mimeren.lightwaverf.container.WflHub;
import com.mimeren.lightwaverf.container.commands.DeviceCommand;
import com.mimeren.lightwaverf.helpers.BuildHelper;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.util.Log;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class LightWaveApp extends Application {
    private static LightWaveApp mSingleton;
    private static Bus mBus;

    private static boolean mDebug;

    private List<Device> mDevices;

    protected NetworkService mService;
    private boolean mServiceBound = false;

    private Handler mHandler = new Handler();
    private long mServiceDisconnectPeriod = 30000L;

    private LinkedList<DeviceCommand> mCommandQueue = new LinkedList<>();

    /**
     * Binding is asynchronous, so this callback, not serviceConnectDisconnect, is where mService
     * becomes usable and queued commands can go out.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Pull out the service for use in the rest of the app
            NetworkService.LocalBinder binder = (NetworkService.LocalBinder) service;
            mService = binder.getService();
            mServiceBound = true;

            // The idle timer starts here, so the service is unbound 30 seconds after binding even
            // if the queue was empty.
            resetServiceDisconnectTimer();

            // Send any command that was queued while we waited for the service to bind
            while (!mCommandQueue.isEmpty()) {
                // Commands leave in the order they were queued, because add appends and pop takes
                // from the front.
                mService.sendCommand(mCommandQueue.pop());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
            mService = null;
        }
    };

    private Runnable mServiceDisconnectTimer = new Runnable() {
        @Override
        public void run() {
            // Runs on mHandler after mServiceDisconnectPeriod with no send, unbinding the idle
            // service.
            serviceConnectDisconnect(false);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        Log.init(this);

        Log.v("************************");
        Log.v("** LightWaveApp Start **");
        Log.v("************************");

        mBus = new Bus();

        if (!BuildHelper.isDebug()) {
            Crashlytics.start(this);
        }

        LightWaveApp.getInstance(this);
        serviceConnectDisconnect(true);
    }

    /**
     * Connecting requests a bind without checking mServiceBound. Disconnecting acts only when
     * bound, and it clears the flag first so later sends queue and rebind.
     */
    private void serviceConnectDisconnect(boolean connect) {
        if (connect) {
            NetworkService.connect(this, mConnection);
        }
        else {
            if (mServiceBound) {
                mServiceBound = false;
                mService.unregisterNetworkListener(this);

                NetworkService.disconnect(this, mConnection);
            }
        }
    }

    /**
     * The first call fixes the instance from the application Context, and later calls return it
     * whatever Context they pass.
     */
    public static LightWaveApp getInstance(Context context) {
        if (mSingleton == null)
            mSingleton = (LightWaveApp) context.getApplicationContext();
        return mSingleton;
    }

    public static Bus getBus() {
        return mBus;
    }

    /**
     * Lazily loaded once. Every later read and change works on this one list, which is saved back
     * through Config.setDevices.
     */
    public List<Device> getDevices() {
        if (mDevices == null)
            mDevices = Config.getDevices(this);

        return mDevices;
    }

    /**
     * Returns the first device of hub type. With none, it returns a new WflHub named "Unknown"
     * that is not added to the list.
     */
    public HubDevice getHub() {
        for (Device d : getDevices()) {
            // Type 2 is the hub
            if (d.getType() == Device.TYPE_HUB) {
                return (HubDevice)d;
            }
        }

        return new WflHub("Unknown");
    }

    /**
     * When the stored hub's firmware differs, the hub is replaced by one built from the new
     * firmware. The MAC address carries over only when both hubs have the same class.
     */
    public HubDevice getHub(String firmware) {
        HubDevice hub = getHub();

        if (!hub.getFirmware().equals(firmware)) {
            HubDevice newHub = HubDevice.getHubFromFirmware(firmware);

            if (hub.getClass().equals(newHub.getClass()))
                newHub.setMacAddress(hub.getMacAddress());

            setHub(hub, newHub);
            hub = newHub;
        }

        return hub;
    }

    /**
     * With a null oldHub, the current hub from getHub is removed instead. The new hub is always
     * added and saved.
     */
    public void setHub(HubDevice oldHub, HubDevice newHub) {
        if (oldHub != null) {
            deleteDevice(oldHub);
        }
        else {
            // No old hub specified, default to current hub
            oldHub = getHub();
            if (oldHub != null)
                deleteDevice(oldHub);
        }
        addDevice(newHub);
    }

    public List<Device> getDevicesByType(int type) {
        List<Device> devices = new ArrayList<>();

        for (Device d : getDevices()) {
            if (d.getType() ==  type) {
                devices.add(d);
            }
        }

        return devices;
    }

    public List<Device> getDevicesByRoom(int room) {
        List<Device> devices = new ArrayList<>();

        for (Device d : getDevices()) {
            if (d.getRoom() ==  room) {
                devices.add(d);
            }
        }

        return devices;
    }

    public void addDevice(Device newDevice) {
        getDevices().add(newDevice);
        Config.setDevices(this, getDevices());
    }

    public boolean updateDevice(Device updatedDevice) {
        // The device is located with indexOf, so it is replaced and saved only if the list already
        // holds an equal entry. Otherwise it returns false and nothing is written.
        int index = getDevices().indexOf(updatedDevice);

        if (index != -1) {
            getDevices().set(index, updatedDevice);
            Config.setDevices(this, getDevices());
        }

        return (index != -1);
    }

    public boolean deleteDevice(Device deleteDevice) {
        boolean deleted = false;

        if (getDevices().remove(deleteDevice)) {
            Config.setDevices(this, getDevices());
            deleted = true;
        }

        return deleted;
    }

    /**
     * Only the in-memory list is emptied. Unlike clearDevicesByType, nothing is written to Config
     * here.
     */
    public void clearDevices() {
        getDevices().clear();
    }

    public void clearDevicesByType(int type) {
        // Removing through the iterator keeps the loop valid while entries are dropped. The list
        // is saved once, after the loop.
        for (Iterator<Device> itr = getDevices().iterator(); itr.hasNext();) {
            Device d = itr.next();

            if (d.getType() == type) {
                itr.remove();
            }
        }

        Config.setDevices(this, getDevices());
    }

    /**
     * This is called when we receive a state update packet from the hub. We inform each device
     * in our devices list so, if it can, it may update its state.
     *
     * @param state - Packet from the hub in JSON form.
     */
    public void processStatePacket(JSONObject state) {
        // Each device decides from the packet whether it changed. Each change triggers
        // updateDevice, which saves the whole list again.
        for (Device d : getDevices()) {
            if (d.parseStateResponse(state)) {
                updateDevice(d);
            }
        }
    }

    /**
     * A raw command string is handed to NetworkService as an Intent extra through startService,
     * bypassing the bound connection and its queue.
     */
    public static void sendCommandWrapper(String command) {
        Intent intent = new Intent(NetworkService.ACTION_SEND_COMMAND, null, mSingleton, NetworkService.class);
        intent.putExtra("EXTRA_COMMAND", command);
        mSingleton.startService(intent);
    }

    public static void sendCommandWrapper(DeviceCommand c) {
        // A command with no Context is dropped without being sent.
        if (c.getContext() != null) {
            LightWaveApp app = getInstance(c.getContext());
            app.sendCommand(c);
        }
    }

    /**
     * Synchronized on the instance, so two sends cannot interleave their check of mServiceBound
     * with queueing.
     */
    public synchronized void sendCommand(DeviceCommand c) {
        if (mServiceBound) {
            mService.sendCommand(c);
            resetServiceDisconnectTimer();
        }
        else {
            mCommandQueue.add(c);
            serviceConnectDisconnect(true);
        }
    }

    public void logout() {
        clearDevices();
        Config.clearAll(this);
    }

    public static boolean isDebug() {
        // True if either the flag set through setDebug or BuildHelper's debug log setting is on.
        return mDebug || BuildHelper.getDebugLog();
    }

    public static void setDebug(boolean debug) {
        mDebug = debug;
    }

    private void resetServiceDisconnectTimer() {
        // restart the timer
        mHandler.removeCallbacks(mServiceDisconnectTimer);
        mHandler.postDelayed(mServiceDisconnectTimer, mServiceDisconnectPeriod);
    }

    // Convenience methods

    public static String createAction(String action) {
        // No separator is added. For example, ".X" gives "com.mimeren.lightwaverf.X".
        return "com.mimeren.lightwaverf" + action;
    }

    public String getEmail() {
        return Home.getEmail();
    }

    public String getHubMac() {
        return Home.getMac();
    }

    public boolean isLoggedIn() {
        return Home.getLoggedIn();
    }
}
