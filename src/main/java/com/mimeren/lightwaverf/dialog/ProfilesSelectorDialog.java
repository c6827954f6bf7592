/*
 * Lets the user tick any number of thermostatic profiles from a list of ids, then read back the
 * ticked ids. The factory stores the ids and labels in the arguments. onCreateDialog wraps each id
 * in a ThermostaticProfile inside ProfileAdapter, hands the adapter to the builder and switches
 * the created dialog's list to multiple choice. ProfileAdapter reports each profile's id as a
 * stable item id, which lets getSelectedProfiles read the checked ids from the ListView kept in
 * mListView. getSelectedProfiles works only after onCreateDialog has run.
 */
package com.mimeren.lightwaverf.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.container.ThermostaticProfile;
import com.mimeren.lightwaverf.dialog.internal.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ProfilesSelectorDialog extends DialogFragment
{
    private static final String TAG = "ProfilesSelector";

    private static final String ARG_PROFILE_IDS = "profile_ids";
    private static final String ARG_TITLE = "title";
    private static final String ARG_POSITIVE_BUTTON = "positive_button";
    private static final String ARG_NEGATIVE_BUTTON = "negative_button";
    
    
    /**
     * This is an inner (non-static) class, so each adapter holds a reference to its dialog.
     */
    class ProfileAdapter extends ArrayAdapter<ThermostaticProfile>
    {
    
        public ProfileAdapter(Context context, ArrayList<Integer> profileIds)
        {
            // Uses the platform multichoice row layout; getView relies on its view being a
            // CheckedTextView for the cast. profileIds must be non-null, because the loop iterates
            // it directly.
            super(context, android.R.layout.select_dialog_multichoice);
            for (Integer id : profileIds)
            {
                this.add(new ThermostaticProfile(id));
            }
        }
    
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The base class fills the row with the item's toString(), and the text is then
            // replaced by the profile name.
            CheckedTextView view = (CheckedTextView)super.getView(position, convertView, parent);
            ThermostaticProfile item = getItem(position);
            view.setText(item.getName());
            return view;
        }
    
    
        @Override
        public long getItemId(int position)
        {
            // The item id is the profile id, not the position: with ids 5 and 9, ticking the
            // second row reports 9.
            return getItem(position).getProfileId();
        }
    

        @Override
        public boolean hasStableIds()
        {
            // ListView.getCheckedItemIds returns ids only when the adapter has stable ids, so
            // returning false here would leave getSelectedProfiles empty.
            return true;
        }
    }
    
    
    /**
     * Set in onCreateDialog and null before that, so getSelectedProfiles must not be called until
     * the dialog has been created.
     */
    private ListView mListView;
    private DialogInterface.OnClickListener mListener;

    /**
     * Static factory method to get ProfilesSelectorDialog instance.
     *
     * @param profileIds The ids of the profiles to choose from
     * @return New ProfilesSelectorDialog instance
     */
    public static ProfilesSelectorDialog getInstance(ArrayList<Integer> profileIds, String dialogTitle)
    {
        // The title key is always present for instances from these factories, and a null title
        // string still counts as present in onCreateDialog.
        ProfilesSelectorDialog dialog = new ProfilesSelectorDialog();
        Bundle args = new Bundle();
        args.putIntegerArrayList(ARG_PROFILE_IDS, profileIds);
        args.putString(ARG_TITLE, dialogTitle);
        dialog.setArguments(args);
        return dialog;
    }
    
    
    public static ProfilesSelectorDialog getInstance(ArrayList<Integer> profileIds, String dialogTitle, String positiveButtonText)
    {
        ProfilesSelectorDialog dialog = getInstance(profileIds, dialogTitle);
        Bundle args = dialog.getArguments();
        args.putString(ARG_POSITIVE_BUTTON, positiveButtonText);
        dialog.setArguments(args);
        return dialog;
    }


    public static ProfilesSelectorDialog getInstance(ArrayList<Integer> profileIds, String dialogTitle, String positiveButtonText, String negativeButtonText)
    {
        ProfilesSelectorDialog dialog = getInstance(profileIds, dialogTitle, positiveButtonText);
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
        Bundle args = getArguments();

        if (args.containsKey(ARG_TITLE))
        {
            builder.setTitle(args.getString(ARG_TITLE));
        }
        else
        {
            builder.setTitle(getString(android.R.string.dialog_alert_title));
        }
        if (args.containsKey(ARG_POSITIVE_BUTTON))
        {
            builder.setPositiveButton(args.getString(ARG_POSITIVE_BUTTON), mListener);
        }
        else
        {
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
        
        // No item listener is passed; the selection is read later through getSelectedProfiles.
        builder.setAdapter(new ProfileAdapter(getActivity(), args.getIntegerArrayList(ARG_PROFILE_IDS)), null);
        builder.setPositiveButtonStyle(R.style.AlertDialog_Button);
        
        AlertDialog dialog = builder.create();
        // The list is taken from the created dialog and its choice mode is set before returning,
        // so the ListView tracks checks as rows are tapped.
        mListView = dialog.getListView();
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        return dialog;
    }
    
    
    public List<Integer> getSelectedProfiles()
    {
        List<Integer> ids = new ArrayList<Integer>();
        // The ids were stored as ints, so narrowing each long back to int keeps the value.
        for (long id : mListView.getCheckedItemIds())
        {
            ids.add((int)id);
        }
        return ids;
    }
    
    
    /**
     * Both buttons share this listener, and it is read at creation time, so set it before the
     * dialog is built.
     */
    public void setOnClickListener(DialogInterface.OnClickListener listener)
    {
        mListener = listener;
    }
}
