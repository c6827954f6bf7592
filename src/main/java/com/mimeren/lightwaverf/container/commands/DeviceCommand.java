/*
 * Models one command sent to a device and tracks it until a reply or a timeout. A sender takes the
 * text from getRawCommand, then calls setExecutedVia with the route, which arms a timeout on the
 * main looper. The reply arrives through setUdpResponse, setHttpResponse or
 * setCustomParsedResponse, each of which cancels that timeout before judging the reply. Subclasses
 * override getCommand, getSuccessfulPattern or parseResponse, and the onSuccessfulResponse,
 * onErrorResponse and onTimeout hooks that decide whether the listener is told. Every listener
 * call runs on the main thread.
 */
package com.mimeren.lightwaverf.container.commands;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.util.Log;

public class DeviceCommand<T> {
    /**
     * Delay in milliseconds before the timeout fires. It is read when setExecutedVia posts the
     * timeout, so setTimeout must be called before that.
     */
    protected long mTimeoutValue = 5000;
    protected String mExecutedCommand;
    protected T mCustomParsedResponse;
    protected String mRawResponse;
    protected boolean mResponseReceived = false;
    protected boolean mExecuted = false;
    /**
     * Holds one of the EXECUTED_ constants once setExecutedVia runs. Until then it stays 0, so
     * every isExecutedVia and isResponseVia check returns false.
     */
    protected int mExecutedVia;
    protected Context mContext;
    public static final int REASON_ERROR = 0;
    public static final int REASON_TIMEOUT = 1;

    public static final int EXECUTED_UDP = 1;
    public static final int EXECUTED_HTTP = 2;
    public static final int EXECUTED_CUSTOM = 3;

    private int mTransactionId = -1;

    private Handler mMainThreadHandler;
    private CommandListener mListener;

    /**
     * Fires mTimeoutValue ms after setExecutedVia unless a reply method removes it first. The
     * listener hears REASON_TIMEOUT only if onTimeout returns true. The runnable already runs on
     * the main looper, so it calls the listener directly.
     */
    private Runnable mTimeout = new Runnable() {
        @Override
        public void run() {

            boolean result = onTimeout();

            if (result && mListener != null) {
                mListener.onCommandFailure(REASON_TIMEOUT, DeviceCommand.this);
            }
        }
    };

    public interface CommandListener {

        void onCommandSuccessful(DeviceCommand command);

        void onCommandFailure(int reason, DeviceCommand command);

    }

    protected DeviceCommand(Context context, CommandListener listener) {
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        registerListener(listener);
    }

    public void registerListener(CommandListener listener) {
        mListener = listener;
    }

    protected String getCommand() {
        return null;
    }

    public int getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(int transactionId) {
        mTransactionId = transactionId;
    }

    private void setRawResponse(String response) {
        this.mRawResponse = response;
        mResponseReceived = true;
    }

    /**
     * Posts the call to the main-looper handler so the listener runs on the main thread whatever
     * thread delivered the reply. With no listener registered, nothing is posted.
     */
    private void callListener(final boolean successful) {
        if (mListener != null) {
            mMainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (successful)
                        mListener.onCommandSuccessful(DeviceCommand.this);
                    else
                        mListener.onCommandFailure(REASON_ERROR, DeviceCommand.this);
                }
            });
        }
    }

    public void setHttpResponse(String response, int code) {
        // Cancels the pending timeout first, so a late timeout cannot report failure after this
        // reply has been handled.
        mMainThreadHandler.removeCallbacks(mTimeout);

        boolean callListenerSuccess = false;

        setRawResponse(response);

        // For HTTP only the status code decides. Code 200 goes to onSuccessfulResponse, and
        // getSuccessfulPattern is never consulted. Any other code goes to onErrorResponse.
        if (code == 200) {
            if (canLog())
                Log.d("Successful HTTP response received: Response: [%s]", response);
            callListenerSuccess = onSuccessfulResponse(mRawResponse);
            if (callListenerSuccess)
                callListener(true);

        } else {
            if (canLog())
                Log.v("Unsuccessful HTTP response received: Response: [%s], Code: %d", response, code);
            boolean result = onErrorResponse(mRawResponse);
            if (result) {
                callListener(false);
            }
        }
    }

    public void setUdpResponse(String response) {
        mMainThreadHandler.removeCallbacks(mTimeout);

        setRawResponse(response);
        // For UDP the reply text decides. With the default pattern ^OK.*, a reply of "OK,1" takes
        // the success path and "ERR,3" takes the error path.
        if (parseResponse()) {
            if (canLog())
                Log.d("Successful UDP response received [%s]", response);
            if (onSuccessfulResponse(response)) {
                callListener(true);
            }
        } else {
            if (canLog())
                Log.v("Unsuccessful UDP response received [%s]", response);
            if (onErrorResponse(response)) {
                callListener(false);
            }
        }
    }

    /**
     * Called when a response was received that was deemed to be "Successful"
     *
     * @param response The raw response from the device
     * @return True if the registered listener should be called.
     */
    protected boolean onSuccessfulResponse(String response) {
        return true;
    }

    protected boolean onErrorResponse(String response) {
        return true;
    }

    protected boolean onTimeout() {
        return true;
    }

    protected String getSuccessfulPattern() {
        return "^OK.*";
    }

    /**
     * Clears mResponseReceived so that a command sent again shows no reply until a new one
     * arrives.
     */
    public void setExecuted() {
        mExecuted = true;
        mResponseReceived = false;
    }

    protected boolean parseResponse() {
        return mRawResponse != null && mRawResponse.matches(getSuccessfulPattern());
    }

    /**
     * Prefixes "!" unless the text already starts with !, ? or @. For example, "R1D1F1" becomes
     * "!R1D1F1" while "@?W" is kept as it is. The result is also stored in mExecutedCommand.
     */
    public String getRawCommand() {
        String command = getCommand();
        if (!command.matches("^[!\\?@]+.*")) {
            command = "!" + command;
        }
        mExecutedCommand = command;
        return mExecutedCommand;
    }

    public String getRawResponse() {
        return mRawResponse;
    }

    public T getCustomParsedResponse() {
        return mCustomParsedResponse;
    }

    public boolean isResponseViaUdp() {
        return mExecutedVia == EXECUTED_UDP;
    }

    public boolean isResponseViaHttp() {
        return mExecutedVia == EXECUTED_HTTP;
    }

    public boolean isResponseViaCustom() {
        return mExecutedVia == EXECUTED_CUSTOM;
    }

    /**
     * Used by custom remote handlers. As with HTTP, only code 200 counts as success, but no hook
     * is consulted, so a registered listener is always told. mRawResponse and mResponseReceived
     * are left unchanged.
     */
    public void setCustomParsedResponse(T customParsedResponse, int code) {
        mMainThreadHandler.removeCallbacks(mTimeout);
        mCustomParsedResponse = customParsedResponse;
        if (code == 200) {
            if (canLog())
                Log.d("Successful Custom response received: Response: [%s]", customParsedResponse);
            callListener(true);
        } else {
            if (canLog())
                Log.v("Unsuccessful Custom response received: Response: [%s], Code: %d", customParsedResponse, code);
            callListener(false);
        }
    }

    public boolean isExecuted() {
        return mExecuted;
    }

    public boolean isResponseReceived() {
        return mResponseReceived;
    }

    public boolean isLocalAllowed() {
        return true;
    }

    public boolean hasCustomRemoteHandler() {
        return false;
    }

    /**
     * Sets the route before running the handler, which also arms the timeout. A handler that never
     * answers therefore ends in REASON_TIMEOUT.
     */
    public void callCustomRemoteHandler() {
        setExecutedVia(EXECUTED_CUSTOM);
        customRemoteHandler();
    }

    protected void customRemoteHandler() {
        //Empty, Implementing classes must override if hasCustomRemoteHandler() is true
    }

    public boolean forceLocal() {
        return false;
    }

    public boolean isRemoteAllowed() {
        return true;
    }

    /**
     * Arms the timeout and resets the reply flag. Each call posts the timeout again, so call it
     * once per send.
     */
    public void setExecutedVia(int via) {
        mExecutedVia = via;
        mMainThreadHandler.postDelayed(mTimeout, mTimeoutValue);
        setExecuted();
    }

    public boolean isExecutedViaUdp() {
        return mExecutedVia == EXECUTED_UDP;
    }

    public boolean isExecutedViaHttp() {
        return mExecutedVia == EXECUTED_HTTP;
    }

    public boolean isExecutedViaCustom() {
        return mExecutedVia == EXECUTED_CUSTOM;
    }

    public int getExecutedVia() {
        return mExecutedVia;
    }

    public boolean silenceLogging() {
        return false;
    }

    public boolean canLog() {
        return LightWaveApp.isDebug() && !silenceLogging();
    }

    public boolean forceQueue() {
        return false;
    }

    public void setTimeout(long timeout) {
        mTimeoutValue = timeout;
    }

    /**
     * Compares the prefixed raw text, so "R1" and "!R1" are equal. Each call also rewrites
     * mExecutedCommand on both commands.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof DeviceCommand &&
                (((DeviceCommand) other).getRawCommand().equals(getRawCommand()));
    }

    public Context getContext() {
        return mContext;
    }

    public long getQueueWaitTime() {
        return 3000;
    }
}
