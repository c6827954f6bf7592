package com.mimeren.lightwaverf.customViews;

import android.view.View;

import com.mimeren.lightwaverf.model.Device;

/**
 * Listener of a device row's pair button: sends the device's pairing command, records the device
 * as paired and returns the row from its pairing state to its normal controls.
 */
public class PairingOnClickListener implements View.OnClickListener {

	private final Device device;
	private final BaseDeviceView view;

	public PairingOnClickListener(Device device, BaseDeviceView view) {
		this.device = device;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		device.sendPairing();
		device.makePaired();
		view.endPairing();
	}
}
