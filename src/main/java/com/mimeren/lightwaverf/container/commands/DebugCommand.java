/*
 * Sends a caller-supplied command string as given, and only over the local route: remote sending
 * is refused and local sending is forced.
 */
package com.mimeren.lightwaverf.container.commands;

import android.content.Context;

public class DebugCommand extends DeviceCommand {
    private String mCommand;

    public DebugCommand(Context context, String command, CommandListener listener) {
        super(context, listener);
        mCommand = command;
    }

    @Override
    protected String getCommand() {
        return mCommand;
    }

    @Override
    public boolean isRemoteAllowed() {
        return false;
    }

    @Override
    public boolean forceLocal() {
        return true;
    }
}
