/*
 * Chooses the row view for a device by testing its type flags in a fixed order: dimmer, mood,
 * open/close, then colour LEDs. The first match wins, and any other device gets a plain
 * DeviceView.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.view.View;

import com.mimeren.lightwaverf.model.Device;

public class DeviceViewFactory
{
	public static boolean editAllowed = true;
	
	public static View getDeviceView(Context context, Device device)
	{
		View returnView;
		
		if (device.isDimmer())
			returnView = new DimmerView(context, device);
		else if (device.isMood())
			returnView = new MoodView(context, device);
		else if (device.isOpenClose())
			returnView = new OpenCloseView(context, device);
		else if (device.isColourLEDs())
			returnView = new LEDView(context, device);
		else
			returnView = new DeviceView(context, device);
		return returnView;
	}
	

}
