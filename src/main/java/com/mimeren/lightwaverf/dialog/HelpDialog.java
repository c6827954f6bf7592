/*
 * Shows a one-time help tip whose message is looked up from a numeric help id. showMessage asks
 * Config whether tips are on and whether this id was already seen, records the id as shown, then
 * adds a new fragment under a fixed tag unless one is already attached. onCreateDialog maps the id
 * stored in the arguments to a string resource through mHelpText. The single Close button has an
 * empty handler.
 */
package com.mimeren.lightwaverf.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseIntArray;

import com.mimeren.lightwaverf.Config;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.dialog.internal.AlertDialog;

public class HelpDialog extends DialogFragment implements DialogInterface.OnClickListener
{
    private static final String TAG = "HelpDialog";
    
    private static final String HELP_ID = "help_id";
    public static final int HELP_HEATING = 1;
    
    /**
     * Maps help ids to string resources; an id with no entry yields 0 from get.
     */
    public static final SparseIntArray mHelpText = new SparseIntArray()
    {{
        put(HELP_HEATING, R.string.help_heating);
    }};
    
    private int mPositiveButtonStyle;

    
    /**
     * Static factory method to get HelpDialog instance.
     *
     * @return New HelpDialog instance
     */
    public static HelpDialog newInstance(int helpId)
    {
        final HelpDialog fragment = new HelpDialog();
        Bundle args = new Bundle();
        args.putInt(HELP_ID, helpId);
        fragment.setArguments(args);
        return fragment;
    }


    public static void showMessage(final FragmentActivity activity, int helpId)
    {
        // The id is marked shown before the tag check, so if another help dialog is already
        // attached, this one is skipped yet still counted as shown.
        if (Config.getShowTips(activity) && !Config.getHelpShown(activity, helpId))
        {
            Config.setHelpShown(activity, helpId);
            HelpDialog.show(activity.getSupportFragmentManager(), HelpDialog.newInstance(helpId));
        }
    }


    private static void show(FragmentManager fragmentManager, HelpDialog fragment)
    {
        if (fragmentManager.findFragmentByTag(TAG) == null)
        {
            fragment.show(fragmentManager, TAG);
        }
    }

    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        
        // With no id stored, no message is set and only the title and button appear.
        if (args.containsKey(HELP_ID))
        {
            builder.setMessage(mHelpText.get(args.getInt(HELP_ID)));
        }
        builder.setTitle(R.string.help);
        builder.setPositiveButton(R.string.close, this);
        builder.setPositiveButtonStyle(mPositiveButtonStyle);
        
        return builder.create();
    }
    
    //== OnClickListener ===========================================================================
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Does nothing apart from close dialog
    }
    
    
    /**
     * This must be called before onCreateDialog runs to take effect. The value is not saved in the
     * arguments, so a recreated fragment returns to the default set in the instance initializer
     * below.
     */
    public void setPositiveButtonStyle(int style)
    {
        mPositiveButtonStyle = style;
    }

    {
        // This default button style is applied to every new instance before any setter call.
        mPositiveButtonStyle = R.style.AlertDialog_Button;
    }
}
