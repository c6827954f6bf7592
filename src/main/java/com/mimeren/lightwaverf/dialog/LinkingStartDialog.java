/*
 * Asks the user to put a product into linking mode. OK reports to the listener set through
 * setOnClickListener, and Cancel only closes. The dialog takes no arguments: title and message
 * come from fixed string resources, and show(FragmentManager) skips adding it when a fragment with
 * its tag is already attached.
 */
package com.mimeren.lightwaverf.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.dialog.internal.AlertDialog;

public class LinkingStartDialog extends DialogFragment
{
    private static final String TAG = "LinkingStartDialog";

    private DialogInterface.OnClickListener mListener;


    public static LinkingStartDialog newInstance()
    {
        return new LinkingStartDialog();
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
        builder.setTitle(getString(R.string.start_linking));
        builder.setMessage(getString(R.string.put_product_in_linking_mode));
        // mListener is read here, so setOnClickListener must be called before the dialog is
        // created.
        builder.setPositiveButton(android.R.string.ok, mListener);
        builder.setPositiveButtonStyle(R.style.AlertDialog_Button);
        // A null listener gives Cancel no callback.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
    
    
    public void setOnClickListener(DialogInterface.OnClickListener listener)
    {
        mListener = listener;
    }
}
