package com.mimeren.lightwaverf.customViews;

/**
 * Implemented by the activity holding EventDeviceView rows: told when the user checks a row.
 */
public interface EventDeviceViewInterface {
	public void updateChecks(EventDeviceView checkedView);
}
