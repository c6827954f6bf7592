/*
 * Shows the heating devices delivered by a loader, lets the user refresh their state, and adds new
 * ones either by radio linking or by typing their details. onStart restarts loader 0, and
 * onLoadFinished fills the adapter and registers this fragment as a change listener on each
 * device; onStop unregisters them. A refresh records each device's serial in mRefreshingSerials
 * and posts a 7.5 second timeout; state updates remove serials until the list is empty. Edits made
 * on the edit screen come back through the event bus to onDeviceChanged, which saves, deletes or
 * reloads.
 */
package com.mimeren.lightwaverf.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.HeatingEditActivity;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.container.Device;
import com.mimeren.lightwaverf.container.Link;
import com.mimeren.lightwaverf.container.ThermostatDevice;
import com.mimeren.lightwaverf.container.ThermostatValue;
import com.mimeren.lightwaverf.content.DeviceListLoader;
import com.mimeren.lightwaverf.dialog.LinkingStartDialog;
import com.mimeren.lightwaverf.dialog.MessageDialog;
import com.mimeren.lightwaverf.dialog.internal.AlertDialog;
import com.mimeren.lightwaverf.fragment.internal.CustomViewListFragment;
import com.mimeren.lightwaverf.helpers.ApiVersion;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.mimeren.lightwaverf.view.HeatingListItemView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HeatingListFragment extends CustomViewListFragment implements Link.LinkingListener,
        LoaderManager.LoaderCallbacks<List<Device>>, Device.DeviceChangedListener {

    /**
     * Created only when the user confirms the linking start dialog, so it is null until then.
     * onStart registers this fragment on it again and onStop unregisters it.
     */
    private Link mLink;
    /**
     * The device most recently linked or built by hand. The non-manual new-device dialog renames
     * this instance when OK is pressed.
     */
    private ThermostatDevice mNewDevice;
    /**
     * The last list the loader delivered. It is null before the first load, which is why onStop
     * and onRefresh check it.
     */
    private List<Device> mDevices;
    /**
     * Serials still waiting for a state reply. It is a list, so a device refreshed twice adds its
     * serial twice, and List.remove drops only one copy per update.
     */
    private List<String> mRefreshingSerials = new ArrayList<>();


    /**
     * Runs its posts on the looper of the thread that built the fragment, so the timeout touches
     * the views on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Gives up waiting for the remaining replies: it forgets every pending serial and stops the
     * spinner.
     */
    private Runnable mTimeoutRefresh = new Runnable() {
        @Override
        public void run() {
            mRefreshingSerials.clear();
            setRefreshing(false);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.basic_list, container, false);
        root.setBackgroundColor(getResources().getColor(android.R.color.white));
        return root;
    }

    /**
     * Returns the smallest room number from 1 upward that no loaded device uses. For example,
     * rooms {1, 2, 4} give 3, rooms {2, 3} give 1, and no devices give 1. It reads mDevices, so it
     * needs a finished load.
     */
    private int nextAvailableRoomNumber() {
        List<Integer> rooms = new ArrayList<>();

        int lowestRoom = 1;

        for (Device device : mDevices) {
            rooms.add(device.getRoom());
        }

        while (rooms.contains(lowestRoom)) {
            lowestRoom++;
        }

        return lowestRoom;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setRefreshEnabled(true);

        DeviceListAdapter adapter = new DeviceListAdapter(getActivity());
        setListAdapter(adapter);

        // Shows the progress state until onLoadFinished calls setListShown(true).
        setListShown(false);

        setEmptyText(getString(R.string.no_heating_devices));

        // The firmware check here only warns. addHeatingDevice checks again before each add.
        if (!isFirmwareHeatingCompatible()) {
            MessageDialog.getInstance(getString(R.string.firmware_doesnt_support_heating)).show(
                    getFragmentManager());
        }

    }

    /**
     * The device is stored in the app before the loader restarts, so the reload includes it. Its
     * profile commands are sent right after it is stored.
     */
    private void addDevice(ThermostatDevice device) {

        getApp().addDevice(device);

        device.sendAllProfileCommands(getActivity());

        getLoaderManager().restartLoader(0, null, this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered until onDestroy, so the changes posted by the edit screen arrive while this
        // fragment is stopped behind it.
        LightWaveApp.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LightWaveApp.getBus().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarting, rather than just initialising, rereads the device list each time the
        // fragment becomes visible again, for example after returning from the edit screen.
        getLoaderManager().restartLoader(0, null, this);

        if (mLink != null) {
            mLink.registerListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Devices stop reporting to this fragment while it is stopped. The loader restart in
        // onStart leads to onLoadFinished, which registers them again.
        if (mDevices != null) {
            for (Device device : mDevices) {
                device.unregisterDeviceChangeListener(this);
            }
        }
        if (mLink != null) {
            mLink.unRegisterListener();
        }
    }

    /**
     * normal chooses radio linking; otherwise the manual entry dialog opens. Neither starts while
     * a link is still in progress.
     */
    public void addHeatingDevice(boolean normal) {

        if (isFirmwareHeatingCompatible()) {

            if (mLink != null && mLink.isLinking()) {
                Toast.makeText(getActivity(), R.string.heating_link_in_progress,
                        Toast.LENGTH_SHORT).show();
            } else if (normal) {
                showLinkingStartDialog();
            } else {
                showNewDeviceDialog(true);
            }
        } else {
            Toast.makeText(getActivity(), R.string.firmware_doesnt_support_heating,
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Each call cancels the pending timeout and posts it again, so the 7500 ms is counted from the
     * latest request. Refreshing three devices leaves one timeout, 7.5 s after the third request.
     */
    private void refreshDevice(Device device, boolean startAnimation) {
        if (startAnimation) {
            setRefreshing(true);
        }
        mRefreshingSerials.add(device.getSerial());
        device.requestStateUpdate(getActivity());
        mHandler.removeCallbacks(mTimeoutRefresh);
        mHandler.postDelayed(mTimeoutRefresh, 7500);
    }

    @Override
    public void onRefresh() {
        if (mDevices != null) {
            for (Device device : mDevices) {
                refreshDevice(device, false);
            }
        }
        // With no device to answer, no timeout was posted, so the spinner stops here.
        if (mRefreshingSerials.isEmpty()) {
            setRefreshing(false);
        }
    }

    @Override
    public DeviceListAdapter getListAdapter() {
        return (DeviceListAdapter) super.getListAdapter();
    }

    @Subscribe
    public void onDeviceChanged(HeatingEditFragment.ThermostatDeviceChange changedDevice) {
        int action = changedDevice.getAction();
        ThermostatDevice device = changedDevice.getDevice();

        // action 6 deletes the device, action 0 sets a new target value
        if (action == HeatingEditFragment.ThermostatDeviceChange.ACTION_DELETE) {
            deleteDevice(device);
        } else {
            device.setUpdating(true);
            updateDevice(device, true);

            if (action == HeatingEditFragment.ThermostatDeviceChange.ACTION_TARGET_VALUE) {

                ThermostatValue target = device.getTargetValue();

                if (isVisible()) {

                    if (target.isModeTemperature()) {
                        Toast.makeText(getActivity(), R.string.temperature_set, Toast.LENGTH_SHORT).show();
                    } else if (target.isModePosition()) {
                        Toast.makeText(getActivity(), R.string.position_set, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.turned_on_off, target.getValueFormatted(getActivity(), ThermostatValue.Format.SHORT)),
                                Toast.LENGTH_SHORT).show();
                    }


                }
            }
        }

    }

    @Override
    public void onLinkSuccess(Device device) {
        if (device instanceof ThermostatDevice) {
            mNewDevice = (ThermostatDevice) device;

            addDevice(mNewDevice);

            if (isVisible()) {
                showNewDeviceDialog(false);
            }
        }
    }

    @Override
    public void onLinkFailed(int reason) {
        if (isVisible()) {
            MessageDialog.getInstance(Link.getErrorMessage(getActivity(), reason)).show(
                    getFragmentManager());
        }
    }

    @Override
    public Loader<List<Device>> onCreateLoader(int id, Bundle args) {
        return new DeviceListLoader(getActivity(), 0, 1);
    }

    @Override
    public void onLoadFinished(Loader<List<Device>> listLoader, List<Device> devices) {
        mDevices = devices;

        getListAdapter().addAll(devices);

        for (Device device : devices) {
            device.registerDeviceChangeListener(this);
        }

        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<List<Device>> listLoader) {
        getListAdapter().clear();
    }

    @Override
    public void OnDeviceStateUpdated(Device device) {
        mRefreshingSerials.remove(device.getSerial());

        if (mRefreshingSerials.isEmpty()) {
            setRefreshing(false);
            mHandler.removeCallbacks(mTimeoutRefresh);
        }

    }

    /**
     * Registers the listener first, so the device reports to this fragment even if it was not part
     * of the last load. It persists the device only when save is set, then reloads.
     */
    private void updateDevice(Device device, boolean save) {
        device.registerDeviceChangeListener(this);

        if (save) {
            getApp().updateDevice(device);
        }

        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * The delete command and unregistering happen first. The toast and reload follow only when the
     * app reports that it removed the device.
     */
    private void deleteDevice(Device device) {

        device.deleteCommand();
        device.unregisterDeviceChangeListener(this);

        if (getApp().deleteDevice(device)) {
            String msg = getString(R.string.type_deleted, getString(R.string.device));
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            getLoaderManager().restartLoader(0, null, this);
        }

    }

    /**
     * A non-numeric room or product, or a product class that is not a ThermostatDevice, throws;
     * nothing is added and a message says so.
     */
    private void addManualDevice(String[] fields) {
        // The indexes follow getManualFields: 0 is the name, 1 the room, 2 the serial and 4 the
        // product id taken from heatingProductIds.
        long product = Long.parseLong(fields[4]);
        Class deviceClass = Device.getClassForProduct((int) product);
        try {
            // newInstance needs a public no-argument constructor. A class that is not a
            // ThermostatDevice fails on the cast and lands in the catch below.
            mNewDevice = (ThermostatDevice) deviceClass.newInstance();

            mNewDevice.setRoom(Integer.parseInt(fields[1]));

            if (TextUtils.isEmpty(fields[0])) {
                mNewDevice.setDefaultName();
            } else {
                mNewDevice.setName(fields[0]);
            }

            mNewDevice.setSerial(fields[2]);

            addDevice(mNewDevice);

        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.heating_manual_add_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void showNewDeviceDialog(boolean manual) {
        // The listener runs on OK. Manual mode builds a new device; link mode renames mNewDevice
        // and saves it only when a name was entered.
        final NewDeviceDialog newDeviceDialog = NewDeviceDialog.getInstance(manual);
        newDeviceDialog.setOnClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (newDeviceDialog.isManual()) {
                    addManualDevice(newDeviceDialog.getManualFields());
                } else {
                    if (!TextUtils.isEmpty(newDeviceDialog.getName())) {
                        mNewDevice.setName(newDeviceDialog.getName());
                        updateDevice(mNewDevice, true);
                    }
                }
            }
        });

        newDeviceDialog.show(getFragmentManager());
    }

    private void showLinkingStartDialog() {
        LinkingStartDialog dialog = LinkingStartDialog.newInstance();
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The link is created only after the user confirms, claiming the next free room.
                // The cast requires the host activity to be a BaseActivity.
                mLink = new Link(((BaseActivity) getActivity()).getServiceBindableContext(),
                        nextAvailableRoomNumber(), HeatingListFragment.this);

                mLink.setDeviceType(ThermostatDevice.class);
            }
        });

        dialog.show(getFragmentManager());
    }

    /**
     * One layout serves both modes. Manual mode finds the room, serial and product-type views and
     * reveals the room, serial and product views.
     */
    public static class NewDeviceDialog extends DialogFragment {
        private final static String TAG = "NewDeviceDialog";
        private final static String ARG_MANUAL = "manual";

        private EditText mDeviceName;
        private EditText mDeviceRoom;
        private EditText mDeviceSerial;
        private Spinner mProductType;
        private Spinner mProduct;
        private DialogInterface.OnClickListener mListener;
        private boolean mManual;

        public static NewDeviceDialog getInstance(boolean manual) {

            NewDeviceDialog dialog = new NewDeviceDialog();
            Bundle args = new Bundle();
            args.putBoolean(ARG_MANUAL, manual);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Read from the arguments, so the mode survives recreation of the dialog.
            mManual = getArguments().getBoolean(ARG_MANUAL);

            builder.setTitle(getString(R.string.new_device));

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.thermostat_add_dialog,
                    null);

            mDeviceName = (EditText) view.findViewById(R.id.deviceName);

            if (mManual) {

                mDeviceRoom = (EditText) view.findViewById(R.id.deviceRoom);
                mDeviceRoom.setVisibility(View.VISIBLE);

                mDeviceSerial = (EditText) view.findViewById(R.id.deviceSerial);
                mDeviceSerial.setVisibility(View.VISIBLE);

                mProductType = (Spinner) view.findViewById(R.id.productType);

                mProduct = (Spinner) view.findViewById(R.id.product);
                mProduct.setVisibility(View.VISIBLE);
            }

            builder.setView(view);

            // The listener is read when the dialog is built, so setOnClickListener must be called
            // before show, as showNewDeviceDialog does.
            builder.setPositiveButton(android.R.string.ok, mListener);
            builder.setPositiveButtonStyle(R.style.AlertDialog_Button);
            return builder.create();
        }

        public void show(FragmentManager fragmentManager) {
            show(fragmentManager, TAG);
        }

        public boolean isManual() {
            return mManual;
        }

        /**
         * Valid only in manual mode; otherwise the room, serial and spinner fields are null. The
         * product spinner's selected id indexes heatingProductIds, so an id of 2 yields the string
         * of ids[2].
         */
        public String[] getManualFields() {

            int[] ids = getResources().getIntArray(R.array.heatingProductIds);

            String[] fields = {
                    ViewHelper.getTextWrapper(mDeviceName),
                    ViewHelper.getTextWrapper(mDeviceRoom),
                    ViewHelper.getTextWrapper(mDeviceSerial),
                    (String) mProductType.getSelectedItem(),
                    String.valueOf(ids[(int) mProduct.getSelectedItemId()])
            };

            return fields;
        }

        public String getName() {
            return ViewHelper.getTextWrapper(mDeviceName);
        }

        public void setOnClickListener(DialogInterface.OnClickListener listener) {
            mListener = listener;
        }

    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Every row holds a ThermostatDevice. The device travels to the edit activity as the
        // "device" extra, and its changes return through the bus.
        ThermostatDevice device = (ThermostatDevice) l.getItemAtPosition(position);

        Intent heatingEdit = new Intent(getActivity(), HeatingEditActivity.class);

        heatingEdit.putExtra("device", device);

        startActivity(heatingEdit);
    }

    private boolean isFirmwareHeatingCompatible() {
        return getApp().getHub().isHeatingCompatible();
    }

    /**
     * Also listens to each row's refresh button, so one device can be refreshed without refreshing
     * the whole list.
     */
    private class DeviceListAdapter extends ArrayAdapter<Device> implements HeatingListItemView.OnRefreshListener {

        public DeviceListAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
        }

        @Override
        @TargetApi(11)
        public void addAll(Collection<? extends Device> data) {
            clear();

            if (ApiVersion.isAtleastHoneycomb()) {
                super.addAll(data);
            } else {
                for (Device item : data) {
                    add(item);
                }
            }
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HeatingListItemView view;
            if (convertView == null) {
                view = new HeatingListItemView(getContext(), this);
            } else {
                view = (HeatingListItemView) convertView;
            }

            view.setContent((ThermostatDevice) getItem(position));
            return view;
        }

        @Override
        public void OnRefreshClicked(ThermostatDevice device) {
            refreshDevice(device, true);
        }


    }

}
