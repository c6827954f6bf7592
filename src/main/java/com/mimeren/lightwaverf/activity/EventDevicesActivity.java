/*
 * Lists every device of every zone, grouped under room headings, each with a check box and
 * settings, and turns the checked devices into the result of the screen. The "mode" and
 * "launchActivity" extras decide both the preset state of the rows and where the Done action sends
 * the result: timer setup, the event being added from the events list, or new actions for the
 * actions screen. Other screens are reached through static references held on Home, so those
 * screens must be alive when Done is pressed.
 */
package com.mimeren.lightwaverf.activity;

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
import com.mimeren.lightwaverf.model.Zone;
import com.mimeren.lightwaverf.util.Log;

import java.util.ArrayList;

public class EventDevicesActivity extends BaseActivity 
		implements EventDeviceViewInterface{
	
	/**
	 * Values of the "mode" extra; TIMER mode skips reading the event and limits the list to one
	 * checked device.
	 */
	public static final int ADDING  = 1;
	public static final int EDITING = 2;
	public static final int TIMER   = 3;
    private static final int MENU_DONE = Menu.FIRST;
	
	private LinearLayout devices_lyt;
	private ArrayList<EventDeviceView> eventDeviceViews;
	
	private Event event;
	
	private String eventName;
	/**
	 * Names the caller ("EventsActivity" or "EventActionsActivity"); it is read only outside TIMER
	 * mode and then must be present.
	 */
	private String launchActivity;
	private int mode;
	protected ViewGroup.LayoutParams layoutParams;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_devices_view);
		Bundle extras = getIntent().getExtras();
		mode = extras.getInt("mode");

        if (mode != TIMER) {
            eventName = extras.getString("eventName");
            launchActivity = extras.getString("launchActivity");
            // Coming from the actions screen, a fresh Event is built from that screen's current
            // action list. As a result, EDITING mode pre-checks the rows from actions that are not
            // yet saved instead of from the stored event.
            if (launchActivity.equals("EventActionsActivity")) {
                event = new Event(eventName);
                EventActionsActivity actionsActivity = Home.eventActionsActivity;
                event.setActions(actionsActivity.getActionList());
            } else {
                event = Home.getEventNamed(eventName);
            }
        }
		
		devices_lyt = (LinearLayout)findViewById(R.id.products_lyt);
		layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Must run after devices_lyt and layoutParams are set, because it adds rows and dividers
		// using both.
		createList();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, MENU_DONE, Menu.NONE, R.string.done);
		item.setIcon(R.drawable.ic_action_navigation_accept_dark);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed = true;
		switch (item.getItemId()) {
		case MENU_DONE:
			doneClicked();
			break;
		default:
            eventConsumed = super.onOptionsItemSelected(item);
		}
        return eventConsumed;
	}
	
	
	/*** Done button handler ***/
	
	private void doneClicked(){
        // TIMER is tested first because launchActivity is null in that mode and would fail the
        // equals calls below.
        if (mode == TIMER){
        	for (EventDeviceView device_view : eventDeviceViews) {
				// Each checked row is handed to the timer setup screen, if that screen is still
				// referenced on Home; updateChecks normally leaves at most one row checked.
				if (device_view.getCheck() && (Home.timerInitActivity != null)){
					Home.timerInitActivity.setTimerFromDeviceView(device_view);
				}
			}
        	
        } else if (launchActivity.equals("EventsActivity")){
			if (event != null){
				event.clearActions();
				ArrayList<Action> actions = new ArrayList<Action>();
				for (EventDeviceView device_view : eventDeviceViews) {
					if (device_view.getCheck()){
						// Rows using two settings build the two-setting Action; all other rows
						// build the single-setting Action.
						Action action = device_view.useSetting1 ? new Action(device_view.getDevice(), device_view.getSetting1(), device_view.getSetting2())
								: new Action(device_view.getDevice(), device_view.getSetting());
						actions.add(action);
					}
				}
				event.setActions(actions);
				Home.addEvent(event);
			}
			else{
				Log.d("Event null when attempting to edit");
			}
			EventsActivity eventsActivity = Home.eventsActivity;
			if (eventsActivity != null){
				eventsActivity.launchEventActionsActivity(ADDING);
			}
		} else if (launchActivity.equals("EventActionsActivity")){
			EventActionsActivity actionsActivity = Home.eventActionsActivity;
			ArrayList<Action> actions = new ArrayList<Action>();
			for (EventDeviceView device_view : eventDeviceViews) {
				if (device_view.getCheck()){
					Action action;
					// Devices whose view uses two settings get the two-setting Action.
					if (device_view.useSetting1){
						action = new Action(device_view.getDevice(), device_view.getSetting1(), device_view.getSetting2());
					}
					else{
						action = new Action(device_view.getDevice(), device_view.getSetting());
					}
					actions.add(action);
				}
			}
			if (actionsActivity != null){
				actionsActivity.addActions(actions);
			}
		}
		// Reached on every path, so Done always closes the screen even if nothing was passed on.
		finish();
	}
	
	/**
	 * Adds a room heading for each zone from Home, then one row and a divider for each of the
	 * zone's devices.
	 */
	private void createList(){
		eventDeviceViews = new ArrayList<EventDeviceView>();
		// populate device list
		ArrayList<String> zones = Home.getZoneNames();
        for (String zoneName : zones) {
            Zone zone = Home.getZone(zoneName);
            
        	EventRoomNameView roomname_view = new EventRoomNameView(this, zone.getName());
    		devices_lyt.addView(roomname_view);
    		
			ArrayList<Device> devices = zone.getDevices();
	        for (Device device : devices) {
	            boolean on = false;
	            boolean check = false;
	            boolean stop = false;
	            // Defaults for a row with no preset: unchecked, off and not stopped, with a dimmer
	            // level of 16.
	            int dimmerLevel = 16;
	            // Only EDITING mode pre-fills rows. A setting above 0 means on; for dimmers the
	            // setting is also the level, and for open/close devices a setting of 2 sets stop.
	            if ((mode == EDITING) && (event != null)){
	            	check = event.includesDevice(device);
	            	if (check){
	            		int setting = event.getSettingForDevice(device);
	            		on = setting > 0;
	                    if (device.isDimmer()) {
	                    	dimmerLevel = setting;
	                    }
	                    else if (device.isOpenClose()) {
	                    	stop = setting == 2;
	                    }
	            	}
	            }	            
	        	EventDeviceView device_view = new EventDeviceView(this, device, on, check, dimmerLevel, stop);
	    		devices_lyt.addView(device_view);
	    		eventDeviceViews.add(device_view);
	    		addHorizontalDivider(devices_lyt);
	        }
		}
	}

	@Override
	public void updateChecks(EventDeviceView checkedView) {
		// ensure only one device is checked for timers
		if (mode == TIMER){
			for (EventDeviceView view : eventDeviceViews) {
				if (view != checkedView){
					view.setChecked(false);
				}
			}
		}
	}

	private void addHorizontalDivider(LinearLayout addDividerTo) {
		TextView divider = new TextView(this);
		LinearLayout.LayoutParams paramsDivider = new LinearLayout.LayoutParams(layoutParams);
		paramsDivider.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// The divider is one scaled unit high and gray, spanning the full width.
		paramsDivider.height = Constants.scaled(1); 
		divider.setLayoutParams(paramsDivider);
		divider.setBackgroundColor(Color.GRAY);
		addDividerTo.addView(divider);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		Constants.init(this);
	}
}
