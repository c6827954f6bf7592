/*
 * Stores a heating profile for a room by sending "!R<room>DhF*s=" plus a profile part. It always
 * asks to be queued and returns a 6000 ms wait.
 */
package com.mimeren.lightwaverf.container.commands;

import android.content.Context;

import com.mimeren.lightwaverf.container.ThermostaticProfile;

import org.json.JSONObject;

public class HeatingStoreProfileCommand extends DeviceCommand<JSONObject> {

    private int mRoom;
    private ThermostaticProfile mProfile;
    private boolean mAllSame = false;

    public HeatingStoreProfileCommand(Context context, int room, ThermostaticProfile profile, CommandListener listener ) {
        super(context, listener);
        mProfile = profile;
        mRoom = room;
    }

    public void setAllSame(boolean allSame) {
        mAllSame = allSame;
    }

    private String getProfileString() {

        // With setAllSame(true) the part is "NA," plus the profile command, ending "Profiles".
        // Otherwise it is "N" plus the profile id, such as "N2,", ending "Profile". Call
        // setAllSame before the text is built.
        return mAllSame ? String.format("NA,%s|Saving|Profiles", mProfile.getProfileCommand())
                : String.format("N%d,%s|Saving|Profile", mProfile.getProfileId(), mProfile.getProfileCommand());
    }

    @Override
    protected String getCommand() {
        return String.format("!R%dDhF*s=%s", mRoom, getProfileString());
    }

    @Override
    public boolean forceQueue() {
        return true;
    }

    @Override
    public long getQueueWaitTime() {
        return 6000;
    }
}
