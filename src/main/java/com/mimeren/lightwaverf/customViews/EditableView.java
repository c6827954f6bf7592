/*
 * Declares the calls that switch a device view between display, edit and pairing states.
 */
package com.mimeren.lightwaverf.customViews;

import com.mimeren.lightwaverf.model.Device;

public interface EditableView {
public void setDevice(Device device);
public void startEdit(boolean isFirst);
public void endEdit();

public void startPairing();

public void endPairing();
	public void checkPairing();
}
