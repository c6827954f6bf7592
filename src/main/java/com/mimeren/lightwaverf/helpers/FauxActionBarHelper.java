/*
 * Picks an icon for an image button from the string resource id of the action it stands for, and
 * stores that id as the button's tag.
 */
package com.mimeren.lightwaverf.helpers;

import android.widget.ImageButton;

import com.mimeren.lightwaverf.R;

public class FauxActionBarHelper {

    public static void updateButton(ImageButton button, int resId) {
        if(resId == R.string.add) {
            button.setImageResource(R.drawable.ic_action_content_new);
        } else if (resId == R.string.edit) {
            button.setImageResource(R.drawable.ic_action_content_edit);
        } else if (resId == android.R.string.cancel) {
            button.setImageResource(R.drawable.ic_action_navigation_cancel_dark);
        } else if(resId == R.string.done) {
            button.setImageResource(R.drawable.ic_action_navigation_accept_dark);
        }
        // The tag is set even when the id matches none of the four cases; the image is then left
        // as it was.
        button.setTag(resId);
    }
}
