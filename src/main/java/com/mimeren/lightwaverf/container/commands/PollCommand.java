/*
 * Polls the hub with the transaction id fixed at 1 and reads three things from each reply. A
 * version reply counts as success. A not-registered error also names a link type. An
 * ERR,0,"Unknown" reply switches later polls from "!F*p" to "@?v". Logging is silenced unless
 * setSilentLogging(false) is called.
 */
package com.mimeren.lightwaverf.container.commands;

import android.content.Context;

import com.mimeren.lightwaverf.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PollCommand extends DeviceCommand {
    private boolean mLegacyPoll;
    private boolean mNotRegistered;
    /**
     * Starts as true and changes only when a not-registered reply arrives.
     */
    private boolean mIsWifiLink = true;
    private boolean mSilentLog = true;

    public PollCommand(Context context, CommandListener listener, long timeout) {
        super(context, listener);
        setTimeout(timeout);
    }

    @Override
    protected String getCommand() {
        return mLegacyPoll ? "@?v" : "!F*p";
    }

    @Override
    public int getTransactionId() {
        return 1;
    }

    @Override
    protected String getSuccessfulPattern() {
        return "^\\?V=.*$";
    }

    protected String getNotRegisteredPattern() {
        return "^ERR,([12]+),\"(.*)\"$";
    }

    @Override
    protected boolean parseResponse() {
        boolean matched = false;

        if (mRawResponse != null) {
            Pattern notRegisteredPattern = Pattern.compile(getNotRegisteredPattern());
            Matcher registrationMatcher = notRegisteredPattern.matcher(mRawResponse);
            mNotRegistered = registrationMatcher.matches();

            // Only an exact group of "1" sets the Wi-Fi flag. For example, ERR,2,"x" or ERR,12,"x"
            // set it false.
            if (registrationMatcher.matches() && registrationMatcher.groupCount() > 0) {
                String linkType = registrationMatcher.group(1);
                mIsWifiLink = linkType.equals("1");
            }
        }

        if (mRawResponse != null) {
            if (mRawResponse.matches("^ERR,0,\"Unknown\"$")) {
                //Unknown command, switch to @ mode
                Log.v("Switching to Legacy mode");
                mLegacyPoll = true;
            }

            matched = mRawResponse.matches(getSuccessfulPattern());
        }

        return matched;
    }

    @Override
    protected boolean onTimeout() {
        // Clears the reply and the registration flag, so a timed-out poll is not read as a
        // not-registered or version reply.
        mNotRegistered = false;
        mRawResponse = null;

        return super.onTimeout();
    }


    public boolean isNotRegisteredResponse() {
        return mNotRegistered;
    }

    public boolean isWifiLink() {
        return mIsWifiLink;
    }

    @Override
    public boolean silenceLogging() {
        return mSilentLog;
    }

    public void setSilentLogging(boolean silent) {
        mSilentLog = silent;
    }

    /**
     * Returns the text inside the quotes of a reply such as ?V="1.0", here "1.0". A reply of any
     * other shape gives an empty string.
     */
    public String getFirmwareString() {
        Pattern firmwarePattern = Pattern.compile("^\\?V=\"(.*)\"$");
        Matcher matcher = firmwarePattern.matcher(getRawResponse());
        if (matcher.find() && matcher.groupCount() > 0) {
            return matcher.group(1);
        } else {
            return "";
        }
    }
}
