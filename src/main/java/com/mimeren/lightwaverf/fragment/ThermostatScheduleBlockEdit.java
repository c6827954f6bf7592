/*
 * Screen for adding a thermostat schedule block or editing one in a shared list of blocks. The two
 * factory methods put the list, the modes value and either an edit index or a start time and day
 * into the arguments. onCreate reads these and builds a working copy in mCurrentBlock; the time
 * pickers and the start-day spinner change that copy, and updateFakeSpinner refreshes the labels.
 * Saving first checks the copy for an overlap with other blocks on the same day, then writes it
 * back into the original or posts it as a new block. Add, edit and delete are all reported as
 * ScheduleBlockChange events on the app bus.
 */
package com.mimeren.lightwaverf.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.container.ScheduleBlock;
import com.mimeren.lightwaverf.container.ThermostatScheduleBlock;
import com.mimeren.lightwaverf.dialog.MessageDialog;
import com.mimeren.lightwaverf.fragment.internal.BaseFragment;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.mimeren.lightwaverf.view.ThermostatView;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ThermostatScheduleBlockEdit extends BaseFragment implements View.OnClickListener {

    /**
     * These select which label updateFakeSpinner refreshes; START_TIME and END_TIME also select
     * which time the picker edits.
     */
    private static final int START_TIME = 0;
    private static final int END_TIME = 1;
    private static final int END_DAY = 2;

    private static final String ARG_BLOCKS = "blocks";
    private static final String ARG_MODES = "modes";
    private static final String ARG_EDIT_INDEX = "edit_index";
    private static final String ARG_ADD_START = "add_start";
    private static final String ARG_ADD_DAY = "add_day";

    /**
     * Sentinel for edit mode: isBlockAdd treats any value other than -1 as add mode, so an add
     * start of exactly -1 would be read as an edit.
     */
    private long mStartAt = -1;
    private List<ThermostatScheduleBlock> mBlocks;
    private ThermostatScheduleBlock mCurrentBlock;
    /**
     * The list element being edited, held by reference so doesConflict can skip it by identity and
     * save can write into it; it stays null in add mode.
     */
    private ThermostatScheduleBlock mEditBlock;
    private int mEditBlockIndex;

    private TextView mFromTime;
    private Spinner mToDay;
    
    private TextView mToTime;

    /**
     * The cast needs an ArrayList; any other List type throws ClassCastException. Because no add
     * start is stored, mStartAt stays -1 and the fragment runs in edit mode.
     */
    public static ThermostatScheduleBlockEdit newEditInstance(final List<ThermostatScheduleBlock> blocks, final int index,
                                                              final int modes) {

        final ThermostatScheduleBlockEdit fragment = new ThermostatScheduleBlockEdit();
        final Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_BLOCKS, (ArrayList<ThermostatScheduleBlock>) blocks);
        args.putInt(ARG_EDIT_INDEX, index);
        args.putInt(ARG_MODES, modes);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * start is a time of day in milliseconds, since onCreate adds one hour to it and
     * updateFakeSpinner compares the end with 86400000. dayOfWeek becomes the block's day.
     */
    public static ThermostatScheduleBlockEdit newAddInstance(final List<ThermostatScheduleBlock> blocks, final long start, int dayOfWeek, int modes) {
        final ThermostatScheduleBlockEdit fragment = new ThermostatScheduleBlockEdit();
        final Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_BLOCKS, (ArrayList<ThermostatScheduleBlock>) blocks);
        args.putLong(ARG_ADD_START, start);
        args.putInt(ARG_ADD_DAY, dayOfWeek);
        args.putInt(ARG_MODES, modes);
        fragment.setArguments(args);
        return fragment;
    }

    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int addDay = -1;
        
        final Bundle args = getArguments();
        if (args != null) {
            mBlocks = args.getParcelableArrayList(ARG_BLOCKS);
            // The edit index is checked first, so it wins if both keys are present.
            if (args.containsKey(ARG_EDIT_INDEX)) {
                mEditBlockIndex = args.getInt(ARG_EDIT_INDEX);
            } else if (args.containsKey(ARG_ADD_START)) {
                mStartAt = args.getLong(ARG_ADD_START);
                addDay = args.getInt(ARG_ADD_DAY);
            }  
        }

        // A new block gets a one-hour default length: a start of 32,400,000 ms (09:00) gives an
        // end of 36,000,000 ms (10:00). A start after 23:00 gives an end past 86,400,000, which
        // rolls the shown end day forward.
        if (isBlockAdd()) {
            mCurrentBlock = new ThermostatScheduleBlock();
            mCurrentBlock.setDay(addDay);
            mCurrentBlock.setStartTime(mStartAt);
            mCurrentBlock.setEndTime(mStartAt + (60*60*1000));
        }  else {
            mEditBlock = mBlocks.get(mEditBlockIndex);
            // Edits go to a copy, so the list element is untouched until save; discarding just
            // pops the screen.
            mCurrentBlock = new ThermostatScheduleBlock(mBlocks.get(mEditBlockIndex));
        }

        setHasOptionsMenu(true);

    }

    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Delete is offered only in edit mode, because an added block is not yet in the list.
        if (!isBlockAdd()) {
            MenuItemCompat.setShowAsAction(
                    menu.add(0, R.id.action_discard, 0, R.string.delete).setIcon(R.drawable.ic_action_content_discard), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_discard:
                String type = getResources().getQuantityString(R.plurals.schedules, 1);
                Toast.makeText(getActivity(), getString(R.string.type_deleted, type), Toast.LENGTH_SHORT).show();
                // Removal is by index, so mEditBlockIndex must still point at the block this
                // screen was opened for. The event carries the removed block and its day.
                ThermostatScheduleBlock scheduleBlock = mBlocks.remove(mEditBlockIndex);
                LightWaveApp.getBus().post(new ScheduleBlockChange(ScheduleBlockChange.ACTION_DELETE, scheduleBlock, scheduleBlock.getDay()));
                popBackStack();
                break;
        }

        // Returns true for every item, handled or not.
        return true;
    }

    
    private boolean isBlockAdd() {
        return (mStartAt != -1);
    }
    
    
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.schedule_block_edit, container, false);
        if (rootView != null) {

            ViewHelper.setupButtonBarBorderless((ViewGroup) rootView.findViewById(R.id.action_button_negative), R.string.discard, R.drawable.ic_action_navigation_cancel_light, this);

            if (isBlockAdd()) {
                ViewHelper.setupButtonBarBorderless((ViewGroup) rootView.findViewById(R.id.action_button_positive), R.string.add, R.drawable.ic_action_navigation_accept_light, this);
            } else {
                ViewHelper.setupButtonBarBorderless((ViewGroup) rootView.findViewById(R.id.action_button_positive), R.string.edit, R.drawable.ic_action_navigation_accept_light, this);
            }

            final Spinner fromDay;
            
            mToDay = (Spinner) rootView.findViewById(R.id.toDay);
            // The end day is never chosen by the user; updateFakeSpinner(END_DAY) derives it from
            // the start day and the end time.
            mToDay.setEnabled(false);
            // Runs before mFromTime and mToTime are set; the END_DAY branch touches only mToDay.
            updateFakeSpinner(END_DAY);

            fromDay = (Spinner) rootView.findViewById(R.id.fromDay);
            // The spinner position is used as the day value, so spinner entries must be ordered to
            // match day numbers 0 to 6.
            fromDay.setSelection(mCurrentBlock.getDay(), false);  
            
            fromDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Changing the start day can change the derived end day, so that is refreshed
                    // too.
                    mCurrentBlock.setDay(position);
                    updateFakeSpinner(END_DAY);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            
            final Bundle args = getArguments();

            final ThermostatView thermostatView = (ThermostatView) rootView.findViewById(R.id.thermostat);
            // getArguments is used here without a null check; the modes value from the factory is
            // passed along with the block's value.
            thermostatView.setTargetValue(mCurrentBlock.getValue(), args.getInt(ARG_MODES));

            mFromTime = (TextView) rootView.findViewById(R.id.fromTime);
            mFromTime.setOnClickListener(this);
            
            mToTime = (TextView) rootView.findViewById(R.id.toTime);
            mToTime.setOnClickListener(this);

            updateFakeSpinner(START_TIME);
            updateFakeSpinner(END_TIME);

        }

        return rootView;
    }
    
    
    private void updateFakeSpinner(final int which) {
        if (which == START_TIME) {
            mFromTime.setText(mCurrentBlock.getStartTimeDisplay(getActivity()));
        } else if (which == END_TIME){
            mToTime.setText(mCurrentBlock.getEndTimeDisplay(getActivity()));
        } else {
            // An end time past midnight rolls the end day over to the next day
            if (mCurrentBlock.getEndTime() >= 86400000) {
                // Day 6 wraps to 0. A block on day 6 ending at 90,000,000 ms (01:00 next day)
                // shows end day 0; one on day 3 shows day 4.
                if (mCurrentBlock.getDay() == 6) {
                    mToDay.setSelection(0, false);
                } else {
                    mToDay.setSelection(mCurrentBlock.getDay() + 1, false);
                }
                
            }  else {
                mToDay.setSelection(mCurrentBlock.getDay(), false);
            }
        }
    }
    
                                                              
    /**
     * Two blocks overlap when each starts before the other ends, so blocks that only touch do not
     * conflict: 09:00–10:00 and 10:00–11:00 fail the test because 10:00 < 10:00 is false. Only
     * blocks with the same day value are compared. The first overlap found is shown in a dialog
     * before returning true.
     */
    private boolean doesConflict() {

        for (final ThermostatScheduleBlock otherBlock : mBlocks) {
            if (otherBlock != mEditBlock) {
                if (otherBlock.getDay() == mCurrentBlock.getDay()) {
                    if ((mCurrentBlock.getStartTime() < otherBlock.getEndTime() && mCurrentBlock.getEndTime() > otherBlock.getStartTime())) {
                        final String msg = getString(R.string.overlap_block, otherBlock.getStartTimeDisplay(getActivity()), otherBlock.getEndTimeDisplay(getActivity()));
                        MessageDialog messageDialog = MessageDialog.getInstance(msg, getString(R.string.unable_to_save_block));
                        messageDialog.show(getFragmentManager());
                        return true;
                    }
                }
            }
        }

        return false;
    }

    
    /**
     * Nothing is posted or closed when a conflict is found, so the user stays on the screen to
     * adjust times.
     */
    private void save(boolean popBackStack) {
        if (!doesConflict()) {
            String type = getResources().getQuantityString(R.plurals.schedules, 1);
            if (!isBlockAdd()) {
                Toast.makeText(getActivity(), getString(R.string.type_edited, type), Toast.LENGTH_SHORT).show();
                
                // Fields are copied into the original instance, so the block in the shared list
                // changes in place; the event then reports the possibly new day.
                mEditBlock.setStartTime(mCurrentBlock.getStartTime());
                mEditBlock.setEndTime(mCurrentBlock.getEndTime());
                mEditBlock.setDay(mCurrentBlock.getDay());
                mEditBlock.setValue(mCurrentBlock.getValue());

                LightWaveApp.getBus().post(new ScheduleBlockChange(ScheduleBlockChange.ACTION_EDIT, mEditBlock, mEditBlock.getDay()));
            } else {
                Toast.makeText(getActivity(), getString(R.string.type_added, type), Toast.LENGTH_SHORT).show();
                // The new block is not inserted into mBlocks here; only the event carries it.
                LightWaveApp.getBus().post(new ScheduleBlockChange(ScheduleBlockChange.ACTION_ADD, mCurrentBlock, mCurrentBlock.getDay()));
            }

            if (popBackStack) {
                popBackStack();
            }
        }
    }
    
    
    
    @Override
    public void onStart() {
        super.onStart();
        // The title follows the same add/edit mode as the buttons and menu.
        if (isBlockAdd()) {
            setTitle(getString(R.string.add_type, getResources().getQuantityString(R.plurals.schedules, 1)));
        } else {
            setTitle(getString(R.string.edit_type, getResources().getQuantityString(R.plurals.schedules, 1)));
        }
    }

    
    /**
     * The dialog opens at the current start or end hour and minute, in 12- or 24-hour form
     * according to the device setting.
     */
    private void showTimePickerDialog(final int which) {
        
        Calendar cal = null;
        if (which == START_TIME) {
            cal =  mCurrentBlock.getStartTimeAsCalendar();
        } else {
            cal =  mCurrentBlock.getEndTimeAsCalendar();
        }
        
        TimePickerDialog.OnTimeSetListener listener = new   TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
                // The picker offers every minute; the schedule takes quarter hours, so round down.
                minute -= minute % 15;
                // After the rounding above, a pick of 9:37 arrives as 9:30.
                if (which == START_TIME) {
                    // A true result from setStartTime triggers a toast saying the end time was
                    // adjusted.
                    if (mCurrentBlock.setStartTime(hourOfDay, minute)) {
                        Toast.makeText(getActivity(), getString(R.string.adjusted_time, getString(R.string.end), getString(R.string.after), getString(R.string.start)), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (mCurrentBlock.setEndTime(hourOfDay, minute)) {
                        String msg = null;
                        // An end clamped to ScheduleBlock.MAX_TIME gets its own message; any other
                        // true result says the start was adjusted.
                        if (mCurrentBlock.getEndTime() == ScheduleBlock.MAX_TIME) {
                            msg = getString(R.string.adjusted_end_to_six);    
                        } else {
                            msg = getString(R.string.adjusted_time, getString(R.string.start), getString(R.string.before), getString(R.string.end));    
                        }
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();    
                    }
                }
                // Either setter may move the other time and the end day, so all three labels are
                // refreshed.
                updateFakeSpinner(START_TIME);
                updateFakeSpinner(END_TIME);
                updateFakeSpinner(END_DAY);
            }
        };
        
        TimePickerDialog tpd = TimePickerDialog.newInstance(listener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()), false);
        tpd.show(getFragmentManager(), "TimePicker");

    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {

            case R.id.action_button_negative:
                // Discard only pops the screen; the working copy is thrown away and the list is
                // unchanged.
                popBackStack();
                break;

            case R.id.action_button_positive:
                // Saving closes the screen only if no conflict was found.
                save(true);
                break;

            case R.id.fromTime: 
                showTimePickerDialog(START_TIME);
                break;
            case R.id.toTime: 
                showTimePickerDialog(END_TIME);
                break;

        }
    }


    /**
     * Event posted on the app bus after a block is added, edited or deleted; the action is one of
     * the three constants below.
     */
    public static class ScheduleBlockChange {

        public static final int ACTION_ADD = 0;
        public static final int ACTION_EDIT = 1;
        public static final int ACTION_DELETE = 2;

        private int mAction;
        
        private ThermostatScheduleBlock mBlock;

        /**
         * The block's day is captured when the event is built, so later changes to the block do
         * not alter it.
         */
        private int mAffectedDay;


        public ScheduleBlockChange(final int action, final ThermostatScheduleBlock block, final int affectedDay) {
            mAction = action;
            mBlock = block;
            mAffectedDay = affectedDay;
        }

        public int getAction() {
            return mAction;
        }

        public ThermostatScheduleBlock getBlock() {
            return mBlock;
        }

        public int getAffectedDay() {
            return mAffectedDay;
        }
    }

}
