/*
 * Builds a single-button message dialog from strings stored in the fragment's arguments Bundle. A
 * caller picks a getInstance overload, may set a click listener, then calls show(FragmentManager).
 * onCreateDialog reads the Bundle when the dialog is built and uses the platform alert title and
 * OK label for keys that were never stored.
 */
package com.mimeren.lightwaverf.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.dialog.internal.AlertDialog;

public class MessageDialog extends DialogFragment
{
    /**
     * This is the same string as ConfirmationDialog's tag, so one of those attached under it makes
     * this class's show(FragmentManager) do nothing.
     */
    private static final String TAG = "MessageDialog";

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TITLE = "title";
    private static final String ARG_POSITIVE_BUTTON = "positive_button";

    /**
     * The listener is passed to the only button at creation time. It is not in the arguments, so a
     * framework-recreated fragment has it null until it is set again.
     */
    private DialogInterface.OnClickListener mListener;

    /**
     * Static factory method to get MessageDialog instance.
     *
     * @param confirmMessage The message to show the user
     * @return New MessageDialog instance
     */
    public static MessageDialog getInstance(String confirmMessage)
    {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, confirmMessage);
        dialog.setArguments(args);
        return dialog;
    }


    public static MessageDialog getInstance(String message, String dialogTitle)
    {
        // The overloads chain, each reusing the Bundle from the shorter one and adding one key.
        MessageDialog dialog = getInstance(message);
        Bundle args = dialog.getArguments();
        args.putString(ARG_TITLE, dialogTitle);
        dialog.setArguments(args);
        return dialog;
    }


    public static MessageDialog getInstance(String message, String dialogTitle, String positiveButtonText)
    {
        MessageDialog dialog = getInstance(message, dialogTitle);
        Bundle args = dialog.getArguments();
        args.putString(ARG_POSITIVE_BUTTON, positiveButtonText);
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
        // This is null unless the fragment was created by a getInstance overload.
        Bundle args = getArguments();

        // The presence of the key decides the title. getInstance(msg, null) stores a null title,
        // so the title is set to null rather than the default.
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
            builder.setPositiveButton(android.R.string.ok, mListener);
        }
        builder.setPositiveButtonStyle(R.style.AlertDialog_Button);

        return builder.create();
    }
    
    
    public void setOnClickListener(DialogInterface.OnClickListener listener)
    {
        mListener = listener;
    }
}
