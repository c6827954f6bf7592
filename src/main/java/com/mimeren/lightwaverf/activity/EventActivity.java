/*
 * Shows one stored event, looked up by the name in the launching intent, and in CONTROL_EVENT mode
 * lets the user run it now, run it later at a chosen weekday and time, or schedule it. The day,
 * hour and minute wheels feed getTimeString, which turns the choice into the time string handed to
 * Event.triggerEvent. The delay panel and the main button bar are slid in and out with
 * SlideAnimation. Once the network service is bound, a listener keeps the status bar's hub and
 * home-network indicators current.
 */
package com.mimeren.lightwaverf.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeren.lightwaverf.DeviceAdapter;
import com.mimeren.lightwaverf.NetworkServiceListener;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.animation.SlideAnimation;
import com.mimeren.lightwaverf.customViews.StatusBar;
import com.mimeren.lightwaverf.model.Event;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.util.Log;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/** Displays the details of a single event, allows trigger events with given time delays */
public class EventActivity extends BaseActivity {
	
	/**
	 * Mode values passed in the "mode" extra; only CONTROL_EVENT shows the start, delay, schedule
	 * and cancel buttons.
	 */
	public static final int ADD_EVENT     = 1;
	public static final int CONTROL_EVENT = 2;
	public static final int EDIT_EVENT    = 3;
	
	/**
	 * Read from the launching intent in onCreate; it decides whether the button bar is wired up or
	 * hidden.
	 */
	public int mode;
	
	private boolean allowEdit = false;
	private boolean editing = false;
	private int days = 0;
	private int hours = 0;
	private int minutes = 0;
	
	/*** Views and layout ***/
	
	private SlideAnimation slide_anim;
	private ListView listView;
	private View buttons_view;
	private View delay_view;
	private TextView day_txt;
	private TextView hour_txt;
	private TextView min_txt;
	private DeviceAdapter deviceAdapter;
	private AsyncTask<String, Void, String> slidetask;
	
	/**
	 * Wheel item indexes are used directly as values: hour index = hour 0–23, minute index =
	 * minute 0–59, day index i = Calendar day-of-week i + 1.
	 */
	private WheelView days_whl;
	private WheelView hours_whl;
	private WheelView mins_whl;
	
	/**
	 * Kept in step with the model in onResume, because the launch methods pass it on by name.
	 */
	private String eventName;
	private Event event;
	/**
	 * Refers to this activity so the anonymous listeners can pass it where an activity is needed.
	 */
	private EventActivity activity;
	
	private SlideAnimation delay_anim;
	
	private StatusBar mStatusBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_view);
		
		// get event name and edit mode
		Bundle extras = getIntent().getExtras();
		// getExtras is dereferenced straight away, so this screen must be started with an intent
		// carrying extras.
		eventName = extras.getString("name");
		mode = extras.getInt("mode");
		activity = this;
	    
	    // get event and associated timers
	    event = Home.getEventNamed(eventName);
        // The event may not exist under this name; every later use of event checks for null.
        if (event != null){
        	event.timers = Home.getTimersForEvent(eventName);
        }
        
        /*** Setting up wheels ***/
        
        // hours
		hours_whl = (WheelView) findViewById(R.id.hours);
		hours_whl.setViewAdapter(new NumericWheelAdapter(this, 0, 23, "%02d"));
		hours_whl.setCyclic(true);
        
        // mins
		mins_whl = (WheelView) findViewById(R.id.mins);
		mins_whl.setViewAdapter(new NumericWheelAdapter(this, 0, 59, "%02d"));
		mins_whl.setCyclic(true);
        
		//days
		String days[] = {getString(R.string.day7), getString(R.string.day1), getString(R.string.day2), getString(R.string.day3),
				getString(R.string.day4), getString(R.string.day5), getString(R.string.day6)};
		days_whl = (WheelView) findViewById(R.id.days);
		days_whl.setViewAdapter(new ArrayWheelAdapter<String>(this, days));
		days_whl.setCyclic(true);
		
		// the secs wheel is not used here, so hide it
		View secs_whl = findViewById(R.id.secs);
		secs_whl.setVisibility(View.GONE);

		/*** Set up name view ***/
		
		TextView name_view = (TextView) findViewById(R.id.name_txt);
		name_view.setText(eventName);

		/*** Actions button ***/
		
		ImageButton actions_btn = (ImageButton) findViewById(R.id.actions_btn);
		actions_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchEventActionsActivity(CONTROL_EVENT);
			}
		});
		
		/*** Event buttons ***/
		
		buttons_view = findViewById(R.id.event_buttons_view);
		
		/*** Time delay section ***/
		
		delay_view = findViewById(R.id.start_time_view);
		delay_view.setVisibility(View.GONE);
		// The delay panel starts hidden and is shown only by the delay button, which makes it
		// visible before sliding it in.
		delay_anim = new SlideAnimation(delay_view, activity, 1000);
		
		Button done_btn = (Button) delay_view.findViewById(R.id.done_btn);
	    done_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, if 09:30 Tuesday is picked, this yields the next Tuesday at 09:30
				// in the "T..,S.." form that getTimeString builds.
				String str = getTimeString();
				Log.d("Time delay Done pressed " + str);
				if (event != null){
					// Passes the chosen time string, while the start button passes null to trigger
					// at once.
					event.triggerEvent(str);
				}
	    		finish();
			}
		});
	    
		Button delay_cancel_btn = (Button) delay_view.findViewById(R.id.cancel_btn);
	    delay_cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The true flag is passed only for this slide out, while both slide-ins pass
				// false.
				delay_anim.start(SlideAnimation.OUT_DOWN, true);
			}
		});
	    
		/*** Main event buttons (start, cancel) ***/
	    
	    if (mode == CONTROL_EVENT){
		
			Button start_btn = (Button) buttons_view.findViewById(R.id.start_btn);
		    start_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (event != null){
						event.triggerEvent(null);
					}
		    		finish();
				}
			});
		    Button delay_btn = (Button) buttons_view.findViewById(R.id.delay_btn);
		    delay_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks the limit before opening the delay panel; if the limit check fails,
					// only a message is shown.
					if (Home.checkTimerEventLimit()){
			    		Calendar calendar = Calendar.getInstance();
			    		// Presets the wheels to one hour from now; Calendar rolls the day over, so
			    		// 23:20 on a Saturday becomes 00:20 with the day wheel on Sunday.
			    		calendar.add(Calendar.HOUR, 1);
			    		int hours = calendar.get(Calendar.HOUR_OF_DAY);
			    		int mins  = calendar.get(Calendar.MINUTE);
			    		// DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 gives the day wheel
			    		// index.
			    		int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			    		hours_whl.setCurrentItem(hours);
			    		mins_whl.setCurrentItem(mins);
			    		days_whl.setCurrentItem(day);
			    		delay_view.setVisibility(View.VISIBLE);
			    		delay_anim.start(SlideAnimation.IN_UP, false);
					}
					else{
						Home.userMessage(R.string.message19);
					}
				}
			});
		    
		    /*** Schedule button ***/
		    
			Button schedule_btn = (Button) buttons_view.findViewById(R.id.schedule_btn);
		    schedule_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (event == null){
						// As with start and delay, an event that is not stored has nothing to
						// schedule.
						finish();
					}
					else if (Home.checkTimerEventLimit()){
						// With no timer list, or exactly one timer, the timer screen opens
						// (showing a help message first when there is one). Any other count,
						// including an empty list, switches the main activity to tab 2 instead.
						if ((event.timers == null) || (event.timers.size() == 1)){
							if (event.timers != null){
								Home.showHelp(R.string.help9, activity);
							}
							launchTimerActivity();
						}
						else{
							Home.getMainActivity().setTab(2);
				    		finish();
						}
					}
					else{
						Home.userMessage(R.string.message19);
					}
				}
			});
	            
		    Button cancel_btn = (Button) buttons_view.findViewById(R.id.cancel_btn);
		    cancel_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		    // The button bar slides up into view as soon as the screen opens.
		    slide_anim = new SlideAnimation(buttons_view, activity, 1000);
		    slide_anim.start(SlideAnimation.IN_UP, false);
	    }
	    else{
	    	buttons_view.setVisibility(View.GONE);
	    }

        mStatusBar = (StatusBar) findViewById(R.id.status_bar);
        
        Home.showHelp(R.string.help4, this);
		
	} // end onCreate
	
	protected void launchTimerActivity() {
        Intent timer_int = new Intent(this, TimerActivity.class);
        timer_int.putExtra("eventName", eventName);
        startActivity(timer_int);
	}
	
	protected void launchEventActionsActivity(int mode) {
        Intent actions_int = new Intent(this, EventActionsActivity.class);
        actions_int.putExtra("eventName", eventName);
        actions_int.putExtra("mode", mode);
		startActivity(actions_int);
	}	
	
	protected void launchEventDevicesActivity(int mode) {
		Intent products = new Intent(this, EventDevicesActivity.class);
		products.putExtra("eventName", eventName);
		products.putExtra("mode", mode);
		startActivity(products);
	}

	/**
	 * Builds the time from the wheels. It starts from today's date at the chosen hour and minute,
	 * with seconds set to 0, then moves forward to the chosen weekday. Example: on a Wednesday
	 * (DAY_OF_WEEK 4) with day index 2 (day 3), offset = 3 − 4 = −1 + 7 = 6 days ahead. If the
	 * chosen weekday is today and the time has already passed, the user is told and the time moves
	 * a full week ahead. The result has the form "THH:MM,SDD/MM/YY".
	 */
	public String getTimeString(){ 
		Calendar now = Calendar.getInstance();
		int hours = hours_whl.getCurrentItem();
		int mins = mins_whl.getCurrentItem();
		int day = days_whl.getCurrentItem() + 1;
		Calendar eventTime = Calendar.getInstance();
		eventTime.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), hours, mins, 0);
		// The offset stays within 0–6, so the target is today or later in the coming week.
		int offset = day - now.get(Calendar.DAY_OF_WEEK);
		if (offset < 0){
			offset += 7;
		}
		eventTime.add(Calendar.DATE, offset);
		if (eventTime.compareTo(now) < 0){
			Home.userMessage(R.string.message29);
			eventTime.add(Calendar.DATE, 7);
		}
		String str = String.format("T%02d:%02d,S%02d/%02d/%02d", hours, mins,
                eventTime.get(Calendar.DATE), 1+eventTime.get(Calendar.MONTH), eventTime.get(Calendar.YEAR) - 2000);
		Log.d("getTimeString %s", str);
		return str;
	}
	
	
	/*** System methods ***/

	@Override
    protected void onResume() {
		super.onResume();
		if (event != null){
	        TextView name_view = (TextView) findViewById(R.id.name_txt);
			// Re-reads the name from the model each time the screen returns to the front, so a
			// rename on the actions screen reaches the buttons that open the event by name too.
			eventName = event.getName();
			name_view.setText(event.getName());
		}
        // The status bar is refreshed here only if the service is already bound; otherwise
        // onServiceBound does it.
        if (isServiceBound() && mStatusBar != null) {
        	mStatusBar.updateHubAvailability(mService.useLocal());
            mStatusBar.updateHomeNetworkStatus(mService.getCurrentSSID());
        }
	}

	@Override
	protected void onServiceBound() {
		super.onServiceBound();
		
        if (mStatusBar != null) {
        	mStatusBar.updateHubAvailability(mService.useLocal());
            mStatusBar.updateHomeNetworkStatus(mService.getCurrentSSID());
        }		
		
		// register for network state changes on the service
		// needed by the status bar
		registerNetworkListener(mNetworkListener);
	}

	@Override
	public boolean networkServiceRequired() {
		// specify that we need the network service
		return true;
	}
	
	/**
	 * Created with the activity, so it exists by the time onServiceBound registers it.
	 */
	private NetworkServiceListener mNetworkListener = new NetworkServiceListener() {
		@Override
		public void onHubStateChange(boolean available) {
			if (mStatusBar != null) {
				mStatusBar.updateHubAvailability(available);
			}
		}

		@Override
		public void onNetworkStateChange(String ssid) {
			if (mStatusBar != null) {
				mStatusBar.updateHomeNetworkStatus(ssid);
			}
		}
	};

	
}
