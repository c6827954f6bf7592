/*
 * Builds a two-button confirmation dialog from strings kept in the fragment's arguments Bundle. A
 * caller gets an instance from one of the chained getInstance overloads, optionally registers a
 * click listener, then calls show(FragmentManager). onCreateDialog later reads the Bundle and
 * falls back to platform strings for any key that was never stored. The listener lives only in a
 * field, so it must be set before the dialog is created.
 */
package com.mimeren.lightwaverf.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.dialog.internal.AlertDialog;

public class ConfirmationDialog extends DialogFragment
{
    /**
     * This string is also MessageDialog's tag, so while either dialog is attached under it,
     * show(FragmentManager) on the other adds nothing.
     */
    private static final String TAG = "MessageDialog";

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TITLE = "title";
    private static final String ARG_POSITIVE_BUTTON = "positive_button";
    private static final String ARG_NEGATIVE_BUTTON = "negative_button";

    /**
     * Both buttons share this listener, so it must use its which argument to tell them apart. It
     * is not kept in the arguments, so a fragment recreated by the framework starts with this
     * field null until setOnClickListener runs again.
     */
    private DialogInterface.OnClickListener mListener;

    /**
     * Static factory method to get ConfirmationDialog instance.
     *
     * @param confirmMessage The message to show the user
     * @return New ConfirmationDialog instance
     */
    public static ConfirmationDialog getInstance(String confirmMessage)
    {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, confirmMessage);
        dialog.setArguments(args);
        return dialog;
    }


    public static ConfirmationDialog getInstance(String message, String dialogTitle)
    {
        // Each longer overload builds on the shorter one and adds one key. A four-argument call
        // therefore fills message, title, positive and negative, in that order, into one Bundle.
        ConfirmationDialog dialog = getInstance(message);
        Bundle args = dialog.getArguments();
        args.putString(ARG_TITLE, dialogTitle);
        dialog.setArguments(args);
        return dialog;
    }


    public static ConfirmationDialog getInstance(String message, String dialogTitle, String positiveButtonText)
    {
        ConfirmationDialog dialog = getInstance(message, dialogTitle);
        Bundle args = dialog.getArguments();
        args.putString(ARG_POSITIVE_BUTTON, positiveButtonText);
        dialog.setArguments(args);
        return dialog;
    }


    public static ConfirmationDialog getInstance(String message, String dialogTitle, String positiveButtonText, String negativeButtonText)
    {
        ConfirmationDialog dialog = getInstance(message, dialogTitle, positiveButtonText);
        Bundle args = dialog.getArguments();
        args.putString(ARG_NEGATIVE_BUTTON, negativeButtonText);
        dialog.setArguments(args);
        return dialog;
    }


    /**
     * Call this to display the dialog.
     */
    public void show(FragmentManager fragmentManager)
    {
        if (fragmentManager.findFragmentByTag(TAG) == null)
        {
            show(fragmentManager, TAG);
        }
    }

    /**
     * Called to create custom dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // This is null when the fragment was not made by a getInstance overload, so instances must
        // come from a factory.
        Bundle args = getArguments();

        // The code tests whether the key is present, not its value. Passing a null title to a
        // factory still stores the key, so the title becomes null instead of the default alert
        // title.
        if (args.containsKey(ARG_TITLE))
        {
            builder.setTitle(args.getString(ARG_TITLE));
        }
        else
        {
            builder.setTitle(getString(android.R.string.dialog_alert_title));
        }
        builder.setMessage(args.getString(ARG_MESSAGE));
        if (args.containsKey(ARG_POSITIVE_BUTTON))
        {
            builder.setPositiveButton(args.getString(ARG_POSITIVE_BUTTON), mListener);
        }
        else
        {
            // Without a custom label, the buttons use the platform OK and Cancel strings.
            builder.setPositiveButton(android.R.string.ok, mListener);
        }

        if (args.containsKey(ARG_NEGATIVE_BUTTON))
        {
            builder.setNegativeButton(args.getString(ARG_NEGATIVE_BUTTON), mListener);
        }
        else
        {
            builder.setNegativeButton(android.R.string.cancel, mListener);
        }

        // Only the positive button is given the app style here; no style is set for the negative
        // button.
        builder.setPositiveButtonStyle(R.style.AlertDialog_Button);

        return builder.create();
    }
    
    
    public void setOnClickListener(DialogInterface.OnClickListener listener)
    {
        mListener = listener;
    }
}
