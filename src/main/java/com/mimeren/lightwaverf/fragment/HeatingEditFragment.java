package com.mimeren.lightwaverf.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.container.ThermostatDevice;
import com.mimeren.lightwaverf.container.ThermostatScheduleBlock;
import com.mimeren.lightwaverf.container.ThermostatValue;
import com.mimeren.lightwaverf.dialog.ConfirmationDialog;
import com.mimeren.lightwaverf.fragment.ThermostatScheduleBlockEdit.ScheduleBlockChange;
import com.mimeren.lightwaverf.fragment.internal.BaseFragment;
import com.mimeren.lightwaverf.view.HeatingScheduleDayView;
import com.mimeren.lightwaverf.view.ThermostatView;
import com.mimeren.lightwaverf.view.WeekView;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Edits one heating device: its target value, its weekly schedule (blocks are added and edited in
 * ThermostatScheduleBlockEdit on the back stack) and its removal. Every change is sent to the
 * device here and announced as a ThermostatDeviceChange, which the heating list saves.
 */
public class HeatingEditFragment extends BaseFragment implements ThermostatView.OnValueChangeListener,
        WeekView.OnDayClickListener, HeatingScheduleDayView.ScheduleListener {

    private static final String ARG_DEVICE = "device";

    private ThermostatDevice mDevice;

    private ThermostatView mThermostatView;
    private WeekView mWeekView;
    private HeatingScheduleDayView mDayView;

    public static HeatingEditFragment newInstance(ThermostatDevice device) {
        HeatingEditFragment fragment = new HeatingEditFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved copy holds the edits made since the screen opened.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        mDevice = state.getParcelable(ARG_DEVICE);

        setHasOptionsMenu(true);

        // Registered for the whole life of the fragment, because the block editor posts its
        // changes while this fragment waits on the back stack without a view.
        LightWaveApp.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LightWaveApp.getBus().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARG_DEVICE, mDevice);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.heating_edit_fragment, container, false);

        mThermostatView = (ThermostatView) root.findViewById(R.id.thermostat);
        mThermostatView.setThermostaticDevice(mDevice);

        mWeekView = (WeekView) root.findViewById(R.id.heating_week);
        mDayView = (HeatingScheduleDayView) root.findViewById(R.id.heating_day);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(mDevice.getName());

        // Set up here, after the views have restored their state, so a restore neither sends a
        // value nor leaves the schedule showing another day than the one selected.
        mThermostatView.registerOnValueChangeListener(this);
        mWeekView.setOnDayClickListener(this);
        mDayView.setScheduleListener(this);
        dayClicked(mWeekView.getSelectedDay());
    }

    @Override
    public void onStop() {
        super.onStop();
        mThermostatView.unregisterOnValueChangeListener();
        mWeekView.unsetOnDayClickListener();
        mDayView.unsetScheduleListener();
    }

    private void postChange(int action) {
        LightWaveApp.getBus().post(new ThermostatDeviceChange(action, mDevice));
    }

    @Override
    public void onChange(ThermostatValue value, boolean isVisible) {
        // The view keeps editing its own value, so the device gets a copy; the activity context
        // makes the device send the new target.
        mDevice.setTargetValue(new ThermostatValue(value), getActivity());
        postChange(ThermostatDeviceChange.ACTION_TARGET_VALUE);
    }

    /**
     * Shows the blocks of one day; day 0 is Monday and its profile is 1.
     */
    @Override
    public void dayClicked(int day) {
        mDayView.setDay(day);
        mDayView.updateScheduleBlocks(mDevice.getScheduleBlocksForProfile(day + 1));
    }

    @Override
    public void onAddClicked(HeatingScheduleDayView view, long timeOffset, int day) {
        showBlockEdit(ThermostatScheduleBlockEdit.newAddInstance(mDevice.getScheduleBlocks(), timeOffset, day,
                mDevice.getModes()));
    }

    @Override
    public void onUpdateClicked(HeatingScheduleDayView view, ThermostatScheduleBlock scheduleBlock) {
        List<ThermostatScheduleBlock> blocks = mDevice.getScheduleBlocks();
        showBlockEdit(ThermostatScheduleBlockEdit.newEditInstance(blocks, blocks.indexOf(scheduleBlock),
                mDevice.getModes()));
    }

    private void showBlockEdit(ThermostatScheduleBlockEdit fragment) {
        ((BaseActivity) getActivity()).replaceFragment(fragment, true);
    }

    /**
     * The block editor has changed a block: the device updates its day profile and sends it, and
     * the list saves the device. The schedule is redrawn in onStart when the editor closes.
     */
    @Subscribe
    public void onScheduleBlockChange(ScheduleBlockChange change) {
        ThermostatScheduleBlock block = change.getBlock();

        switch (change.getAction()) {
            case ScheduleBlockChange.ACTION_ADD:
                mDevice.addScheduleBlock(getActivity(), block);
                break;
            case ScheduleBlockChange.ACTION_EDIT:
                mDevice.updateScheduleBlock(getActivity(), block);
                break;
            case ScheduleBlockChange.ACTION_DELETE:
                mDevice.deleteScheduleBlock(getActivity(), block);
                break;
        }

        postChange(ThermostatDeviceChange.ACTION_SCHEDULE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItemCompat.setShowAsAction(
                menu.add(0, R.id.action_discard, 0, R.string.delete).setIcon(R.drawable.ic_action_content_discard),
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_discard) {
            return super.onOptionsItemSelected(item);
        }

        ConfirmationDialog dialog = ConfirmationDialog.getInstance(
                getString(R.string.heating_delete_device, mDevice.getName()),
                getString(R.string.confirm_delete), getString(R.string.delete));
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The list sends the delete command and removes the stored device.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    postChange(ThermostatDeviceChange.ACTION_DELETE);
                    getActivity().finish();
                }
            }
        });
        dialog.show(getFragmentManager());
        return true;
    }

    /**
     * Event posted on the app bus for the heating list: ACTION_DELETE removes the device, any other
     * action saves it, and ACTION_TARGET_VALUE also confirms the new target.
     */
    public static class ThermostatDeviceChange {

        public static final int ACTION_TARGET_VALUE = 0;
        public static final int ACTION_SCHEDULE = 1;
        public static final int ACTION_DELETE = 6;

        private int mAction;

        private ThermostatDevice mDevice;

        public ThermostatDeviceChange(int action, ThermostatDevice device) {
            mAction = action;
            mDevice = device;
        }

        public int getAction() {
            return mAction;
        }

        public ThermostatDevice getDevice() {
            return mDevice;
        }
    }
}
