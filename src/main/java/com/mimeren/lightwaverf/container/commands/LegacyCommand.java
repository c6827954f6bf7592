/*
 * Behaves like StringCommand but makes sure the text starts with "!", and writes the prefixed form
 * back into mCommand.
 */
package com.mimeren.lightwaverf.container.commands;

import android.content.Context;

public class LegacyCommand extends StringCommand {

    public LegacyCommand(Context context, String command, CommandListener listener) {
        super(context, command, listener);
    }

    @Override
    protected String getCommand() {
        if (mCommand.charAt(0) != '!') {
            mCommand = "!" + mCommand;
        }

        return mCommand;
    }
}
