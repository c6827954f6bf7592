/*
 * Declares moving, deleting and renaming of list entries identified by their text.
 */
package com.mimeren.lightwaverf;

import android.content.Context;

public interface ListItemOperations {
    void moveUp(String text, Context context);
    boolean delete(String text);
    void renameFromTo(String oldText, String newText);
}
