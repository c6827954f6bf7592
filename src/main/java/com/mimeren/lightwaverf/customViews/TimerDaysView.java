/*
 * Shows seven day check buttons whose Integer tag holds the choice, 0 or 1, with the image kept in
 * step. A tap toggles one day, and the weekday and weekend buttons set all seven at once. Done
 * turns the tags into a boolean[7] for the owning TimerActivity, and setDays loads a stored
 * pattern into the same buttons. The Context is cast to TimerActivity and kept as the delegate, so
 * only that activity can host this view.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.TimerActivity;

import java.util.ArrayList;

public class TimerDaysView extends RelativeLayout {
	/* Delegate */
	private TimerActivity delegate;
	private TimerDaysView me;
	/**
	 * Filled in day order, so list index i is day i of the boolean[7] sent on Done and of the
	 * string read by setDays.
	 */
	private ArrayList<ImageButton> day_btns;
	
	public TimerDaysView(Context context) {
		super(context);
		inflate(context);
	}

	public TimerDaysView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
	}

	public TimerDaysView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
	}
	
	private void inflate(Context context) {
		delegate = (TimerActivity)context;
		
		inflate(context, R.layout.timer_days_view, this);
		
		me = this;
		
		day_btns = new ArrayList<ImageButton>();
		// The day check buttons in day order, Monday first
		for (int i : new int[] { R.id.check1_btn, R.id.check2_btn, R.id.check3_btn, R.id.check4_btn,
				R.id.check5_btn, R.id.check6_btn, R.id.check7_btn }) {
			ImageButton btn = (ImageButton)findViewById(i);
			// Every day starts unselected. Done reads the tag, not the image, so the two must
			// always change together.
			btn.setTag(0);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int tag = (Integer)v.getTag();
					boolean on = (tag == 1 ? true : false);
					if (on) {
						v.setTag(0);
						((ImageView)v).setImageResource(R.drawable.check_off);
					} else {
						v.setTag(1);
						((ImageView)v).setImageResource(R.drawable.check_on);
					}
				}
			});
			day_btns.add(btn);
		}		
		
		Button weekdays_btn = (Button)findViewById(R.id.weekdays_btn);
		weekdays_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < 7; i++) {
					ImageButton btn = day_btns.get(i);
					// Indices 0 to 4 are turned on and 5 and 6 off, so this replaces any earlier
					// choice rather than adding to it.
					if (i < 5) {
						btn.setTag(1);
						btn.setImageResource(R.drawable.check_on);
					} else {
						btn.setTag(0);
						btn.setImageResource(R.drawable.check_off);
					}
				}
			}
		});
		
		Button weekend_btn = (Button)findViewById(R.id.weekend_btn);
		weekend_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < 7; i++) {
					ImageButton btn = day_btns.get(i);
					// The mirror of the weekday shortcut: only indices 5 and 6 end up on.
					if (i >= 5) {
						btn.setTag(1);
						btn.setImageResource(R.drawable.check_on);
					} else {
						btn.setTag(0);
						btn.setImageResource(R.drawable.check_off);
					}
				}
			}
		});

		Button done_btn = (Button)findViewById(R.id.done_btn);
		done_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					boolean selected[] = new boolean[7];
					for (int i = 0; i < 7; i++) {
						View vw = day_btns.get(i);
						selected[i] = ((Integer)vw.getTag() == 1);
					}
					delegate.setDays(selected);
					delegate.hidePanel(3);
				}
			}
		});
		
		// Closes without calling setDays, so the buttons keep whatever was toggled until the next
		// setDays.
		Button cancel_btn = (Button)findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.hidePanel(3);				
			}
		});
	}
	
	public void setDays(String _days) {
		String days = _days;
		// An empty string becomes seven 'x', which clears every day. Any character other than 'x'
		// checks its day, so "x1xxxx1" turns on indices 1 and 6.
		if (_days.equals("")) {
			days = "xxxxxxx";
		}
		for (int i = 0; i < days.length(); i++) {
			ImageButton btn = day_btns.get(i);
			if (days.charAt(i) == 'x') {
				btn.setImageResource(R.drawable.check_off);
				btn.setTag(0);
			} else {
				btn.setImageResource(R.drawable.check_on);
				btn.setTag(1);
			}
		}
	}
}
