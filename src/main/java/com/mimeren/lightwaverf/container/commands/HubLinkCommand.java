/*
 * Sends "!F*p" locally only, with the transaction id fixed at 2. It treats any reply starting
 * "ERR," as success, so an error-style reply reaches onCommandSuccessful.
 */
package com.mimeren.lightwaverf.container.commands;

import android.content.Context;

public class HubLinkCommand extends DeviceCommand {

    public HubLinkCommand(Context context, CommandListener listener) {
        super(context, listener);
    }

    @Override
    protected String getCommand() {
        return "!F*p";
    }

    @Override
    protected String getSuccessfulPattern() {
        return "^ERR,.*$";
    }

    @Override
    public int getTransactionId() {
        return 2;
    }

    @Override
    public boolean forceLocal() {
        return true;
    }
}
