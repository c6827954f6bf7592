/*
 * Lets the user pick one event or one device setting as the target of a new timer, then hands off
 * to TimerActivity for editing. createList fills options_lyt with an events section and one
 * section per zone, keeping every selectable row in views, and updateChecks unchecks every row but
 * the one passed in. On Done, the first checked row becomes a new LTimer that is added to Home's
 * timer list, and TimerActivity is started with that timer's index and edit set to true. The
 * activity registers itself in Home.timerInitActivity while alive.
 */
package com.mimeren.lightwaverf.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.Constants;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.customViews.EventDeviceView;
import com.mimeren.lightwaverf.customViews.EventDeviceViewInterface;
import com.mimeren.lightwaverf.customViews.EventRoomNameView;
import com.mimeren.lightwaverf.model.Action;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Event;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.LTimer;
import com.mimeren.lightwaverf.model.Zone;

import java.util.ArrayList;

public class TimerInitActivity extends BaseActivity implements EventDeviceViewInterface {
	private LinearLayout	options_lyt;

	/**
	 * Selectable rows in display order, events first; Done picks the first checked one.
	 */
	private ArrayList<EventDeviceView> views;

	/**
	 * Reset to a blank LTimer on each resume and replaced by setTimerFromDeviceView on Done.
	 */
	private LTimer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_init_activity);		
		options_lyt = (LinearLayout) findViewById(R.id.options_lyt);
		setTitle("Add Timer");
		
		Home.timerInitActivity = this;
		
		createList();
	}
		
	private static final int MENU_DONE = Menu.FIRST;
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuItem item = menu.add(0,MENU_DONE, 0, R.string.done).setIcon(R.drawable.ic_action_navigation_accept_dark);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case MENU_DONE:
			doneClicked();
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}

	private void doneClicked() {
		// With no checked row nothing is added and the activity just closes.
		for (EventDeviceView view: views) {
			if(view.getCheck()){
				setTimerFromDeviceView(view);
				if(timer != null){
					Home.addTimer(timer);
				}
				// Runs after addTimer so that indexOf can find the new timer in the list.
				launchTimerActivity();
				break;				
			}
		}
		finish();
	}
	
	/**
	 * 	Launch the Timer edit activity using the "timerId" of the new timer object
	 */
	private void launchTimerActivity() {
		Intent intent = new Intent(this, TimerActivity.class);
		// The id is the position of this exact object in the list, or -1 if it is not there.
		int id = Home.getTimers().indexOf(this.timer);
		
		intent.putExtra("timerId", id);
		intent.putExtra("edit", true);
		startActivity(intent);
	}

	/**
	 * 	Set the timer object from the "EventDeviceView"
	 */
	public void setTimerFromDeviceView(EventDeviceView view) {
		this.timer  = new LTimer();
		// An event timer stores only the event name; a device timer stores the command of the
		// chosen setting, or of the colour chosen for colour LEDs.
		if(view.isEvent()){
			this.timer.event_name = view.getEvent().getName();
		} else {
			// useSetting1 picks the two-setting Action constructor; otherwise the single-setting
			// one is used.
			Action action = view.useSetting1 ? new Action(view.getDevice(), view.getSetting1(), view.getSetting2()) : new Action(view.getDevice(),view.getSetting());
			this.timer.cmd = action.getCommand();
		}
		
	}

	private void createList() {

		views = new ArrayList<EventDeviceView>();

		View events_view = new EventRoomNameView(this, getResources().getString(R.string.events));
		options_lyt.addView(events_view);

		for (Event event : Home.getEvents()) {
			EventDeviceView event_view = new EventDeviceView(this, event);
			options_lyt.addView(event_view);
			views.add(event_view);
			addHorizontalDivider(options_lyt);
		}

		ArrayList<String> zones = Home.getZoneNames();
		for (String zoneName : zones) {
			Zone zone = Home.getZone(zoneName);
			// Zone headers are added to the layout but not to views, so they take no part in
			// selection.
			View roomname_view = new EventRoomNameView(this, zone.getName());
			options_lyt.addView(roomname_view);

			ArrayList<Device> devices = zone.getDevices();
			for (Device device : devices) {
				EventDeviceView device_view = new EventDeviceView(this, device, true, false, 16, false);
				options_lyt.addView(device_view);
				views.add(device_view);
				addHorizontalDivider(options_lyt);
			}
		}
	}

	private void addHorizontalDivider(LinearLayout addDividerTo) {
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView divider = new TextView(this);
		LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(layoutParams);
		dividerLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// A full-width grey line one scaled unit high, added after each row.
		dividerLayout.height = Constants.scaled(1);
		divider.setLayoutParams(dividerLayout);
		divider.setBackgroundColor(Color.GRAY);

		addDividerTo.addView(divider);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		timer = new LTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so that a finished screen is not kept; EventDevicesActivity null-checks it.
		if (Home.timerInitActivity == this) {
			Home.timerInitActivity = null;
		}
	}

	@Override
	public void updateChecks(EventDeviceView checkedView) {
		// Unchecks every row except the one just passed in, so at most one stays checked.
		for (EventDeviceView view: views) {
			if(view != checkedView){
				view.setChecked(false);
			}
		}
	}
}
