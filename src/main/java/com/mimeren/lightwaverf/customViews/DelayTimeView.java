/*
 * Inflates delay_time_view and formats its days, hours and minutes fields as a zero-padded
 * dd:hh:mm string.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;

public class DelayTimeView extends LinearLayout {
	int days;
	int hours;
	int minutes;
	
	TextView day_txt;
	TextView hour_txt;
	TextView min_txt;
	protected Context context;
	
	public DelayTimeView(Context context) {
		super(context);
		LayoutInflater layoutInflater 
			=(LayoutInflater)context.getSystemService
 			(Context.LAYOUT_INFLATER_SERVICE);
		View myLayout = layoutInflater.inflate(R.layout.delay_time_view, null);
	    this.addView(myLayout);
	}
	
	/**
	 * Each value under 10 gets one leading zero, so 2, 5 and 30 give "02:05:30"; values of 100 or
	 * more print in full, and a negative value is padded too, so -1 becomes "0-1".
	 */
	public String getTimeString() {
		String ret =(days<10?("0"+Integer.toString(days)):Integer.toString(days));
		ret += ":";
		ret += (hours<10?("0"+Integer.toString(hours)):Integer.toString(hours));
		ret += ":";
		ret += (minutes<10?("0"+Integer.toString(minutes)):Integer.toString(minutes));
		return ret;
	}
}
