package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.helpers.ViewHelper;

/**
 * Section header of the device pickers: a room name, or the events heading.
 */
public class EventRoomNameView extends TextView {

	public EventRoomNameView(Context context, String title) {
		super(context);
		setText(title);
		setTextAppearance(context, R.style.heading);
		int padding = ViewHelper.getDp(context, 8);
		setPadding(padding, padding, padding, padding);
	}
}
