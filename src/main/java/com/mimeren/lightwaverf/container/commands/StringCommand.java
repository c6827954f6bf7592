/*
 * Sends the text it was built with. getRawCommand adds a "!" prefix unless the text already starts
 * with !, ? or @.
 */
package com.mimeren.lightwaverf.container.commands;

import android.content.Context;

public class StringCommand extends DeviceCommand {
    protected String mCommand;

    public StringCommand(Context context, String command, CommandListener listener) {
        super(context, listener);
        mCommand = command;
    }

    @Override
    protected String getCommand() {
        return mCommand;
    }

}
