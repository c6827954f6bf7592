/*
 * Renders one timer as a row in the TimersActivity list. The row shows an icon taken from the
 * event or the timer's device, the name and the timer's text, and is tinted when the timer is
 * inactive. It switches between a normal state, where tapping it opens TimerActivity on that
 * timer, and an edit state that shows move-up and delete buttons calling back into the parent.
 * setEdit and setFirst control whether move-up shows, and the parent can call them again as rows
 * change places.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.TimerActivity;
import com.mimeren.lightwaverf.activity.TimersActivity;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.LTimer;
import com.mimeren.lightwaverf.util.Log;

public class TimerView extends RelativeLayout {
	private TimersActivity parent;
	private View up_btn;
	private View delete_btn;
	private View action_btn;
	private LTimer timer;
	/**
	 * Whether this row is at the top of the list. While editing, move-up is not made visible for
	 * such a row.
	 */
	private boolean first;
	private boolean edit;
	private TimerView timerView;
	
	public TimerView(Context context) {
		super(context);		
		inflate(context);
	}

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
	}

	public TimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
	}	
	
	public TimerView(Context context, final LTimer _timer, boolean _first) {
		super(context);

		// Both fields are set before inflate because it reads them to fill in the icon, the text
		// and the initial button state.
		first = _first;
		timer = _timer;
		
		inflate(context);
		
		if (!timer.active) {
			setBackgroundColor(Color.parseColor("#e2bfcb"));
		}
	}
	
	private void inflate(Context context) {
		inflate(context, R.layout.timer_view, this);

		// The cast ties this row to TimersActivity, which receives the move and delete calls.
		parent = (TimersActivity)context;
		
		timerView = this;
		
		action_btn = findViewById(R.id.action_btn);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Edit timer");
				// Tapping the row opens the editor only outside edit mode, so taps made while
				// editing do nothing here.
				if (!edit) {
					launchTimerActivity();
				}
			}
		});

		up_btn = findViewById(R.id.up_btn);
		up_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Move timer up");
				if (parent != null) {
					parent.moveTimerViewUp(timerView);
				}
			}
		});
		delete_btn = findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Delete timer");
				if (parent != null) {
					parent.deleteTimer(timerView);
				}
			}
		});
		
		// Device icon
		ImageView icon_img = (ImageView)findViewById(R.id.icon_img);
		if (timer != null) {
			// Events take a fixed icon. A timer with no device keeps whatever image the layout
			// gives.
			if (timer.isEvent()) {
				icon_img.setImageResource(R.drawable.icon_events);
			} else {
				Device device = timer.getDevice();
				if (device != null) {
					icon_img.setImageResource(device.getDrawable());
				}
			}
		}
		// TextViews
		TextView name_txt = (TextView)findViewById(R.id.name_txt);
		TextView details_txt = (TextView)findViewById(R.id.details_txt);
		TextView zone_txt = (TextView)findViewById(R.id.zone_txt);
		zone_txt.setVisibility(View.INVISIBLE);
		
		name_txt.setText(timer.getName());
		details_txt.setText(timer.toString());
		
		// Special button handling
		setEdit(false, first);
	}
	
	public void setEdit(boolean _edit, boolean _first) {
		first = _first;
		edit = _edit;
		if (edit) {
			// Move-up is only ever made visible here. For the first row it is left as it was,
			// which is invisible after the constructor's setEdit(false).
			if (!first) {
				up_btn.setVisibility(View.VISIBLE);
			}
			delete_btn.setVisibility(View.VISIBLE);		
			action_btn.setVisibility(View.INVISIBLE);
		} else {
			up_btn.setVisibility(View.INVISIBLE);			
			// Delete collapses with GONE, while move-up keeps its space as INVISIBLE.
			delete_btn.setVisibility(View.GONE);
			action_btn.setVisibility(View.VISIBLE);
		}
	}
	
	public void setFirst(boolean _first) {
		first = _first;
		// Outside edit mode only the flag is stored. The next setEdit call passes its own value
		// for first.
		if (edit) {
			if (first) {			
				up_btn.setVisibility(View.INVISIBLE);			
			} else {
				up_btn.setVisibility(View.VISIBLE);			
			}
		}
	}
	
	public LTimer getTimer() {
		return timer;
	}
	
	private void launchTimerActivity() {
		// TimerActivity receives the timer's position in Home.getTimers(), not a stored id. A
		// timer no longer in that list (dropped with its event or room) opens nothing.
		int id = Home.getTimers().indexOf(timer);
		if (id == -1) {
			return;
		}
		Intent intent = new Intent(parent, TimerActivity.class);
		intent.putExtra("timerId", id);
		parent.startActivity(intent);
	}
}
