/*
 * Edits a timer's start as either a clock time or an offset before or after dawn or dusk, and
 * hands it to the owning TimerActivity as a two-field string split by a colon. The hours wheel is
 * shared. In clock mode it shows 0 to 23; in dawn and dusk modes it is pointed at the five-entry
 * minutes list and the minutes wheel is hidden. The mode field drives setDisplayMode, the Done
 * encoding and storePreviousHours, and setTime decodes the same string back into a mode and wheel
 * positions. Each radio click saves the wheel for the mode being left, so each group returns to
 * its own position.
 */
package com.mimeren.lightwaverf.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.TimerActivity;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimerTimeView extends LinearLayout {
	private String TAG = "TimerTimeView";

	/* Delegate */
	private TimerActivity delegate;
	private TimerTimeView me;
	private RadioGroup before_after_grp;
	private RadioButton before_btn;
	private RadioButton after_btn;
	private RadioButton time_btn;
	private RadioButton dawn_btn;
	private RadioButton dusk_btn;
	private WheelView hours_whl;
	private WheelView mins_whl;
	private TextView hours_lbl;
	private TextView mins_lbl;
	private String[] minutes;
	private Button done_btn;
	private Button cancel_btn;
	
	/**
	 * These are internal mode codes only. The encoded string uses its own prefixes, 96 to 99,
	 * which are written in Done and read in setTime.
	 */
	private static final int TIME = 1;
	private static final int BEFORE_DAWN = 2;
	private static final int AFTER_DAWN = 3;
	private static final int BEFORE_DUSK = 4;
	private static final int AFTER_DUSK = 5;
	private int mode = TIME;
	
	/**
	 * Remembered wheel positions for each mode group, restored when that group's radio button is
	 * chosen again. Clock mode starts at hour 6 and both offsets start at their first entry.
	 */
	private int timeHours = 6;
	private int dawnHours = 0;
	private int duskHours = 0;

	public TimerTimeView(Context context) {
		super(context);
		inflate(context);
	}

	public TimerTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
	}

	@SuppressLint("NewApi")
	public TimerTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
	}
	
	private void inflate(Context context) {
		delegate = (TimerActivity)context;
		
		inflate(context, R.layout.timer_time_buttons, this);
				
		me = this;
		
		// Five offset labels in steps of 30: entry i reads i * 30 followed by the localized word,
		// giving 0 to 120.
		minutes = new String[5];
		for (int i = 0; i < 5; i++) {
			minutes[i] = String.format("%d %s", i * 30, delegate.getString(R.string.minutes));
		}
				
		hours_lbl = (TextView)findViewById(R.id.hours_lbl);
		mins_lbl = (TextView)findViewById(R.id.mins_lbl);

		hours_whl = (WheelView)findViewById(R.id.hours);
		hours_whl.setViewAdapter(new NumericWheelAdapter(context, 0, 23, "%02d"));
		hours_whl.setCyclic(true);
		
		mins_whl = (WheelView)findViewById(R.id.mins);
		mins_whl.setViewAdapter(new NumericWheelAdapter(context, 0, 59, "%02d"));
		mins_whl.setCyclic(true);
		
		dawn_btn = (RadioButton)findViewById(R.id.dawn_btn);
		dawn_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order matters. The wheel still holds the old mode's value, so it is saved
				// before setDisplayMode swaps the adapter and the stored dawn position is put
				// back.
				storePreviousHours();
				setDisplayMode(BEFORE_DAWN);
				hours_whl.setCurrentItem(dawnHours);
			}
		});
		
		dusk_btn = (RadioButton)findViewById(R.id.dusk_btn);
		dusk_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				storePreviousHours();
				setDisplayMode(BEFORE_DUSK);
				hours_whl.setCurrentItem(duskHours);
			}
		});
		
		time_btn = (RadioButton)findViewById(R.id.time_btn);
		time_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				storePreviousHours();
				setDisplayMode(TIME);
				hours_whl.setCurrentItem(timeHours);
			}
		});
		
		before_after_grp = (RadioGroup)findViewById(R.id.before_after_grp);
		// Hidden at the start because the view opens in clock mode.
		before_after_grp.setVisibility(View.GONE);
		
		before_btn = (RadioButton)findViewById(R.id.before_btn);
		before_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the mode changes here. The wheel keeps its position because before and
				// after share one stored value for dawn and one for dusk.
				if (dawn_btn.isChecked()) {
					mode = BEFORE_DAWN;
				} else {
					mode = BEFORE_DUSK;					
				}
			}
		});
		
		after_btn = (RadioButton)findViewById(R.id.after_btn);
		after_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dawn_btn.isChecked()) {
					mode = AFTER_DAWN;
				} else {
					mode = AFTER_DUSK;					
				}
			}
		});
		
		done_btn = (Button)findViewById(R.id.done_btn);
		done_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String time = "";
				switch (mode) {
					// Clock mode writes the hour and minute, so wheels at 7 and 5 give "07:05".
					// The other modes put a fixed prefix in the first field and the offset wheel's
					// index, not a minute count, after the colon: after dusk with the third entry
					// (60) gives "99:02".
					case TIME:		time = String.format("%02d:%02d", hours_whl.getCurrentItem(), mins_whl.getCurrentItem()); break;
					case BEFORE_DAWN:	time = String.format("96:%02d", hours_whl.getCurrentItem()); break;
					case AFTER_DAWN:	time = String.format("97:%02d", hours_whl.getCurrentItem()); break;
					case BEFORE_DUSK:	time = String.format("98:%02d", hours_whl.getCurrentItem()); break;
					case AFTER_DUSK:	time = String.format("99:%02d", hours_whl.getCurrentItem()); break;
				}
				delegate.setTime(time);
				delegate.hidePanel(1);
			}
		});
		
		cancel_btn = (Button)findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.hidePanel(1);
			}
		});

	}
	
	/**
	 * Saves the wheel into the slot for the current mode. Before and after of the same event share
	 * one slot.
	 */
	private void storePreviousHours() {
		switch (mode) {
			case TIME:			timeHours = hours_whl.getCurrentItem(); break; 
			case AFTER_DAWN:
			case BEFORE_DAWN:	dawnHours = hours_whl.getCurrentItem(); break; 
			case BEFORE_DUSK: 
			case AFTER_DUSK:	duskHours = hours_whl.getCurrentItem(); break; 
		}
	}
	
	private void setDisplayMode(int displayMode) {
		mode = displayMode;
		// The group's button is checked here too, for a time loaded by setTime: before and after
		// read it.
		(mode == TIME ? time_btn : (mode == BEFORE_DAWN || mode == AFTER_DAWN) ? dawn_btn : dusk_btn).setChecked(true);
		// Switching adapters changes what the wheel indices mean, so callers set the current item
		// only after this call returns.
		if (mode == TIME) {
			before_after_grp.setVisibility(View.GONE);
			mins_whl.setVisibility(View.VISIBLE);
			mins_lbl.setVisibility(View.VISIBLE);
			
			hours_lbl.setText(delegate.getString(R.string.hours));
			hours_whl.setViewAdapter(new NumericWheelAdapter(delegate, 0, 23, "%02d"));
		} else {
			before_after_grp.setVisibility(View.VISIBLE);
			mins_whl.setVisibility(View.GONE);
			mins_lbl.setVisibility(View.GONE);
			
			hours_lbl.setText(delegate.getString(R.string.minutes));
			hours_whl.setViewAdapter(new ArrayWheelAdapter<String>(delegate, minutes));

			// Sets the labels and checks the radio that matches the mode, so a value loaded by
			// setTime shows before or after correctly.
			switch (mode) {
				case BEFORE_DAWN:
					before_btn.setText(delegate.getString(R.string.before_dawn));
					after_btn.setText(delegate.getString(R.string.after_dawn));
					before_btn.setChecked(true);
					break;
				case AFTER_DAWN:
					before_btn.setText(delegate.getString(R.string.before_dawn));
					after_btn.setText(delegate.getString(R.string.after_dawn));
					after_btn.setChecked(true);
					break;
				case BEFORE_DUSK:
					before_btn.setText(delegate.getString(R.string.before_dusk));
					after_btn.setText(delegate.getString(R.string.after_dusk));
					before_btn.setChecked(true);
					break;
				case AFTER_DUSK:
					before_btn.setText(delegate.getString(R.string.before_dusk));
					after_btn.setText(delegate.getString(R.string.after_dusk));
					after_btn.setChecked(true);
					break;
			}

		}
	}
		
	public void setTime(String time) {				
		String[] tokens = time.split(":");		
		// Anything that does not split into exactly two parts is ignored and the view keeps its
		// state. A non-numeric part makes Integer.parseInt throw NumberFormatException.
		if (tokens.length == 2) {			
			int hours = Integer.parseInt(tokens[0]);
			int mins = Integer.parseInt(tokens[1]);
					
			switch (hours) {
				// The prefixes mirror the Done encoding, and mins is the offset wheel index here:
				// "96:01" selects before dawn at the 30 entry.
				case 96:
					setDisplayMode(BEFORE_DAWN);
					hours_whl.setCurrentItem(mins);
					break;
				case 97:
					setDisplayMode(AFTER_DAWN);
					hours_whl.setCurrentItem(mins);
					break;
				case 98:
					setDisplayMode(BEFORE_DUSK);
					hours_whl.setCurrentItem(mins);
					break;
				case 99:
					setDisplayMode(AFTER_DUSK);
					hours_whl.setCurrentItem(mins);
					break;
				default:
					// Any other first field is read as a clock time, so "18:30" sets the wheels to
					// 18 and 30.
					setDisplayMode(TIME);
					hours_whl.setCurrentItem(hours);
					mins_whl.setCurrentItem(mins);
					break;
			}
		}
	}
}
