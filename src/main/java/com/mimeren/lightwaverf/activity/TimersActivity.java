package com.mimeren.lightwaverf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.customViews.TimerView;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.LTimer;
import com.mimeren.lightwaverf.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class TimersActivity extends BaseActivity {

	private LinearLayout timers_lyt;
    private ArrayList<TimerView> timerViews;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timers_activity);
		timers_lyt = (LinearLayout)findViewById(R.id.timers_lyt);
	}
	
	/**
	 * Rebuilds the rows from Home.getTimers() on every resume, so timers added in
	 * TimerInitActivity appear, and whenever the tab is shown, so timers dropped with an event or
	 * a room go. Only the first row is flagged as first.
	 */
	void createList() {
		timers_lyt.removeAllViews();
		timerViews = new ArrayList<TimerView>(); 
		boolean first = true;
		for(LTimer timer: Home.getTimers()) {
			TimerView view = new TimerView(this, timer, first);
			first = false;
			timers_lyt.addView(view); // as there is no position specified it is added last.
			timerViews.add(view);
		}
	}

    protected void launchTimerInitActivity(int mode) {
        Intent intent = new Intent(this, TimerInitActivity.class);
        intent.putExtra("new", true);
        startActivity(intent);
    }

	@Override
	protected void onResume() {
		super.onResume();
		createList();
	}
	
	private void updateUpButton() {
		if(timerViews!=null) {
			boolean first = true;
			for(TimerView tv: timerViews) {
				tv.setFirst(first);
				first = false;				
			}			
		}
	}
	
	/**
	 * Moves the row in the list, in the layout and in Home together. Index 0 and views not in the
	 * list (-1) are ignored. At index 2 the row swaps with 1 and is put back at layout position 1.
	 */
	public void moveTimerViewUp(TimerView tv) {
		if(timerViews!=null) {
			int index = timerViews.indexOf(tv); 
			if(index>=1) {
				Collections.swap(timerViews, index, index - 1);
				timers_lyt.removeView(tv);
				timers_lyt.addView(tv, index-1);
				// The first flag must follow the new order.
				updateUpButton();
				Home.moveTimerUp(tv.getTimer());
		        Home.save();			
			}
		}		
	}
	
	public void deleteTimer(TimerView tv) {
		if(timerViews!=null) {
			int id = timerViews.indexOf(tv);
			if(id != -1) {
				timerViews.remove(id);		
                Home.deleteTimer(tv.getTimer());
                // The row leaves the layout too, so list and layout positions stay equal for
                // moving rows up.
                timers_lyt.removeView(tv);
                // A new first row loses its up control.
                updateUpButton();
           }
       }
   }
	
	public void addTimer() {
		Log.d("addTimer");
		if(Home.checkTimerEventLimit())
            launchTimerInitActivity(0);
		else
            Home.userMessage(R.string.message19);
	}
	
	public void setEditMode(boolean active) {
		if(timerViews!=null) {
			boolean first = true;
			for(TimerView tv: timerViews) {
				tv.setEdit(active, first);
				first = false;				
			}			
		}		
	}
}
