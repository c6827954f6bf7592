package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.mimeren.lightwaverf.activity.LEDActivity;
import com.mimeren.lightwaverf.model.Device;

/**
 * Colour-LED row: the on/off row of DeviceView, whose row itself, tapped outside its buttons,
 * opens LEDActivity in "zone" mode to send a colour or the cycle command to the device.
 */
public class LEDView extends DeviceView {

	public LEDView(Context context, Device device) {
		super(context, device);
		myLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only while the on/off buttons show: not in edit mode, nor for an unpaired or
				// fully locked device.
				if (editing || !getDevice().isPaired() || getDevice().fullyLocked)
					return;
				Intent intent = new Intent(context, LEDActivity.class);
				intent.putExtra("zoneName", getDevice().getZoneName());
				intent.putExtra("deviceId", getDevice().getId());
				intent.putExtra("mode", "zone");
				context.startActivity(intent);
			}
		});
	}
}
