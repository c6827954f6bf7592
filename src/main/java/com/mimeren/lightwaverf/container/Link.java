/*
 * Adds one LightwaveRF device by binding to NetworkService, sending a link command and turning the
 * hub's JSON link reply into a Device. The constructor starts the binding, and onServiceConnected
 * registers the stream listener and sends the command. Once the hub accepts the command, a timeout
 * runs until a "link" reply arrives. A reply, the timeout or a command failure each calls
 * onDestroy, which clears the linking and destroyed flags' state, cancels the timeout and unbinds.
 * The LinkingListener then gets either the built device or one of the ERROR_ codes.
 */
package com.mimeren.lightwaverf.container;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseIntArray;

import com.mimeren.lightwaverf.NetworkService;
import com.mimeren.lightwaverf.NetworkServiceListener;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.container.commands.DeviceCommand;
import com.mimeren.lightwaverf.container.commands.StringCommand;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for adding LightwaveRF devices. Sends the link command and builds the device
 * from the link response.
 */
public class Link implements DeviceCommand.CommandListener
{

    public static final int ERROR_UNKNOWN = 100;
    public static final int ERROR_ALREADY_LINKED = 101;
    public static final int ERROR_TIMEOUT = 102;
    public static final int ERROR_WRONG_TYPE = 103;
    public static final int ERROR_COMMAND_ERROR = 104;
    
    /**
     * Maps the five ERROR_ codes to string resources, filled once by an instance initializer on an
     * anonymous SparseIntArray subclass.
     */
    private final static SparseIntArray mErrorMessageMap = new SparseIntArray()
    {
        {
            put(ERROR_UNKNOWN, R.string.link_error_unknown);
            put(ERROR_ALREADY_LINKED, R.string.link_error_already_linked);
            put(ERROR_TIMEOUT, R.string.link_error_timeout);
            put(ERROR_WRONG_TYPE, R.string.link_error_wrong_type);
            put(ERROR_COMMAND_ERROR, R.string.lwl_returned_error);
        }
    };

    private Context mContext;
    private LinkingListener mListener;

    // stores room device is in to add.
    private int mRoom;
    private Class<?> mRequestedDeviceType;
    /**
     * Milliseconds to wait for a link reply after the command is accepted; the default is 30
     * seconds.
     */
    private long mTimeout = 30000;
    protected NetworkService mService;
    private boolean mServiceBound = false;

    private Handler mHandler = new Handler();
    private boolean mLinking = false;
    /**
     * Set once by onDestroy, so command callbacks that arrive afterwards report nothing.
     */
    private boolean mDestroyed;

    public static final int STATUS_LINKED = 1;
    public static final int STATUS_UNLINKED = 2;
    public static final int STATUS_UNKNOWN = 0;

    private NetworkServiceListener mNetworkListener = new NetworkServiceListener()
    {

        @Override
        public void onStreamReceived(String action) {

            try {
                JSONObject json = new JSONObject(action);

                // Only messages of type "link" with a "success" or "error..." msg end the attempt;
                // other msg values are ignored and the timeout keeps running.
                if (json.optString("type").equals("link")) {
                    String msg = json.optString("msg");

                    if (msg.equals("success") || msg.startsWith("error")) {
                        // Unbinds before reporting, so the listener sees a finished Link; "error1"
                        // means already linked and any other error is reported as unknown.
                        onDestroy();
                        if (msg.equals("success")) {
                            mHandler.removeCallbacks(mLinkTimeout);
                            buildAndReturnDevice(json);
                        } else {
                            if (msg.equals("error1"))
                                callFailedListener(ERROR_ALREADY_LINKED);
                            else
                                callFailedListener(ERROR_UNKNOWN);
                        }
                    }

                }
            } catch (JSONException e) {

            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            NetworkService.LocalBinder binder = (NetworkService.LocalBinder) service;
            mService = binder.getService();
            mServiceBound = true;
            // The listener must be registered before startLink so the link reply cannot arrive
            // unseen.
            mService.registerNetworkListener(mNetworkListener, mContext);
            startLink();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            mServiceBound = false;
            mService = null;
        }
    };

    /**
     * Reports the timeout first, then unbinds and cancels any further callbacks.
     */
    private Runnable mLinkTimeout = new Runnable()
    {

        @Override
        public void run()
        {
            callFailedListener(ERROR_TIMEOUT);
            onDestroy();
        }
    };

    public Link(Context context, int room, LinkingListener listener)
    {
        // Holds the application context, because the service binding outlives the caller's screen.
        this.mContext = context.getApplicationContext();
        this.mRoom = room;
        this.mListener = listener;
        NetworkService.connect(mContext, mConnection);
    }

    private void buildAndReturnDevice(JSONObject json) throws JSONException
    {
        // The "prod" field picks the Device subclass; newInstance needs its no-argument
        // constructor, and any failure, such as an unknown product, ends in ERROR_UNKNOWN.
        Class<?> type = Device.getClassForProduct(json.optString("prod"));
        try {
            Device device = (Device) type.newInstance();
            // make sure returned type is what was requested
            if (mRequestedDeviceType != null && !mRequestedDeviceType.isInstance(device)) {
                callFailedListener(ERROR_WRONG_TYPE);
                return;
            } else {
                device.parseLinkResponse(json);
            }

            if (mListener != null)
                mListener.onLinkSuccess(device);
        } catch (Exception e) {
            e.printStackTrace();
            callFailedListener(ERROR_UNKNOWN);
        }

    }

    public static String getErrorMessage(Context context, int reason)
    {
        // Only the five ERROR_ codes have entries in the map.
        return context.getString(mErrorMessageMap.get(reason));
    }

    /**
     * Sets what type of device is requested.
     */
    
    public void setDeviceType(Class<?> type)
    {
        // Affects the command only if set before the service connects; it also restricts which
        // returned product counts as success.
        this.mRequestedDeviceType = type;
    }

    private String getLinkStartCommand()
    {
        String linkCommand = null;
        try {
            // Calls a static getLinkingCommand on the requested class; with no type set, no such
            // method, or a null result, the fallback below is used.
            Method method = mRequestedDeviceType.getDeclaredMethod("getLinkingCommand");
            linkCommand = (String) method.invoke(null);
        } catch (Exception e) {

        }
        if (linkCommand == null)
            linkCommand = String.format("R%dF*L", mRoom);

        return linkCommand;
    }

    private void startLink()
    {
        // Guards against sending the command twice while an attempt is running.
        if (mLinking == false) {
            this.mLinking = true;

            String linkCommand = getLinkStartCommand();

            if (linkCommand != null)
                mService.sendCommand(new StringCommand(mContext, linkCommand, this));
        }
    }

    @Override
    public void onCommandSuccessful(DeviceCommand command)
    {
        // The timeout only starts once the hub has accepted the command.
        if (!mDestroyed)
            startResetTimeout();
    }

    @Override
    public void onCommandFailure(int errorCode, DeviceCommand command)
    {
        if (!mDestroyed) {
            callFailedListener(ERROR_COMMAND_ERROR);
            onDestroy();
        }
    }

    private void startResetTimeout()
    {
        // Cancels any earlier timeout so that only one is ever pending.
        mHandler.removeCallbacks(mLinkTimeout);
        mHandler.postDelayed(mLinkTimeout, mTimeout);
    }

    private void callFailedListener(int reason)
    {
        if (mListener != null)
            mListener.onLinkFailed(reason);
    }

    private void onDestroy()
    {
        this.mLinking = false;
        this.mDestroyed = true;
        mHandler.removeCallbacks(mLinkTimeout);
        // Unbinds only while bound, so repeated calls from a late reply and the timeout do nothing
        // harmful.
        if (mServiceBound) {
            mService.unregisterNetworkListener(mContext);
            NetworkService.disconnect(mContext, mConnection);
            mServiceBound = false;
        }
    }

    public void unRegisterListener()
    {
        this.mListener = null;
    }

    public void registerListener(LinkingListener listener)
    {
        this.mListener = listener;
    }

    public void setTimeout(long timeout)
    {
        // Takes effect only if set before the command succeeds, because that is when the timeout
        // is posted.
        this.mTimeout = timeout;
    }

    public boolean isLinking()
    {
        return mLinking;
    }

    /**
     * A simple listener for any updates on the linking support.
     */
    public interface LinkingListener
    {
        /**
         * Called when device is linked.
         * 
         * @param device
         *            The linked device.
         */
        void onLinkSuccess(Device device);

        /**
         * Called if an error occurs during linking.
         * 
         * @param reason
         *            The reason for the failure.
         */
        void onLinkFailed(int reason);
    }

}
