/*
 * Sets a room's thermostat target by sending "!R<room>DhF*tP" followed by the ThermostatValue's
 * command string, and always asks to be queued.
 */
package com.mimeren.lightwaverf.container.commands;

import android.content.Context;

import com.mimeren.lightwaverf.container.ThermostatValue;

import org.json.JSONObject;

public class HeatingSetTempCommand extends DeviceCommand<JSONObject> {

    private int mRoom;
    private ThermostatValue mTargetValue;

    public HeatingSetTempCommand(Context context, int room, ThermostatValue targetValue, CommandListener listener) {
        super(context, listener);
        mTargetValue = targetValue;
        mRoom = room;
    }

    @Override
    protected String getCommand() {
        // %2$s selects the second argument explicitly. For room 2 the text starts "!R2DhF*tP".
        return String.format("!R%dDhF*tP%2$s", mRoom, mTargetValue.buildCommandString());
    }

    @Override
    public boolean forceQueue() {
        return true;
    }
}
