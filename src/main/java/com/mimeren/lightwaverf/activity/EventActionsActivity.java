/*
 * Screen for building and editing the ordered steps of a named event held by Home, mixing device
 * actions with delays between them. onCreate looks up the event by the name passed in the intent
 * and fills the layout from its actions through createList. The eventActionViews list and the
 * children of actions_lyt are kept in the same order, and every add, remove or move updates both.
 * The delay panel's wheels and the actionView field decide whether a delay is added or an existing
 * one changed. On Done, getActionList folds the delays into the actions, and the result is saved
 * under the possibly renamed event.
 */
package com.mimeren.lightwaverf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.animation.SlideAnimation;
import com.mimeren.lightwaverf.customViews.EventActionView;
import com.mimeren.lightwaverf.model.Action;
import com.mimeren.lightwaverf.model.Event;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class EventActionsActivity extends BaseActivity{
	private static final int MENU_DONE = Menu.FIRST;
	public static final int ADDING = 1;
	public static final int EDITING = 2;
	protected ViewGroup.LayoutParams layoutParams;
	private SlideAnimation delay_anim;
	/**
	 * Either ADDING or EDITING, read from the intent; in ADDING mode, leaving through the home
	 * button deletes the event.
	 */
	private int mode;
	boolean editing;

	private String eventName;
	private Event event;
	private EventActionsActivity activity;
	private WheelView hours_whl;
	private WheelView mins_whl;
	private WheelView secs_whl;
    private View delay_view;
    Button delay_btn;
    Button set_delay_btn;
    Button cancel_delay_btn;
    Button random_btn;
    private LinearLayout actions_lyt;
    Button action_btn;
    Button edit_btn;
    EditText name_txt;
    boolean editviews;
    /**
     * Holds the action and delay views in display order; their order is what getActionList turns
     * into timing.
     */
    private ArrayList<EventActionView> eventActionViews = new ArrayList<EventActionView>();
    /**
     * When null, the delay panel's Done and Random buttons append a new delay view instead of
     * changing this one.
     */
    private EventActionView actionView; // set by showDelayView to edit an existing delay
    
	 @Override
     public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
         setContentView(R.layout.event_actions_activity);
         Bundle extras = getIntent().getExtras();
         eventName = extras.getString("eventName");
        mode = extras.getInt("mode");
 		 activity = this;
 		 // The event can be null, and createList and doneClicked then do nothing with it.
 		 event = Home.getEventNamed(eventName);
 		 name_txt = (EditText) findViewById(R.id.name_txt);
		name_txt.setText(eventName);
 		 editviews = false;
 		edit_btn = (Button) findViewById(R.id.edit_btn);
 		edit_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("Edit pressed");
        		String edit = getResources().getString(R.string.edit);
        		String caption = edit_btn.getText().toString();
        		// The caption shows which way the toggle goes: "edit" starts edit mode, anything
        		// else finishes it.
        		boolean startEdit = edit.equals(caption);
        		if(startEdit) {
        			edit_btn.setText(R.string.done); 
        			// Events with id 1 or lower keep their name, so the name field is only shown
        			// for higher ids.
        			if(event != null && event.getId() > 1) {
        				name_txt.setVisibility(View.VISIBLE);
        			}
        			action_btn.setVisibility(View.INVISIBLE);
        			delay_btn.setVisibility(View.INVISIBLE);
        		} else {
        			edit_btn.setText(R.string.edit);
        			String revised_name = name_txt.getText().toString();
        			if(!revised_name.equals(eventName)) {
        				String new_name = revised_name;
        				// A taken name gets the lowest free numeric suffix; if "Lights" and
        				// "Lights 1" exist, "Lights 2" is used.
        				if(!Home.isEventNameUnique(new_name)) {
        					int n = 1;
        					while(!(Home.isEventNameUnique(String.format("%s %d", revised_name, n)))) {
        						n++;
        					}
        					new_name = String.format("%s %d", revised_name, n);
        				}
        				// Only the local name changes here; the Event object is renamed in
        				// doneClicked.
        				eventName = new_name;
        				name_txt.setText(new_name);
        				setTitle(new_name);
        			}
        			name_txt.setVisibility(View.GONE);
        			delay_btn.setVisibility(View.VISIBLE);
        			action_btn.setVisibility(View.VISIBLE);
        			// Adjacent delays created while editing are merged before saving.
        			refreshList();
        			Home.save();
        		}
        		// Only the first view is told it is at the top, so it alone can hide its move-up
        		// control.
        		boolean ups = true;
                for(EventActionView view : eventActionViews) {
                	view.setMode(startEdit,ups);
                	ups = false;
                }
            }
 		});
 		action_btn = (Button) findViewById(R.id.action_btn);
 		action_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("Action pressed");
                if(!editviews) {
                	launchEventDevicesActivity(ADDING);
                }
            }
        });
 		delay_btn = (Button) findViewById(R.id.delay_btn);
 		delay_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("Delay pressed");
                if(!editviews) {
                	delay_view.setVisibility(View.VISIBLE);
                	delay_anim = new SlideAnimation(delay_view, activity, 1000);
                	delay_anim.start(SlideAnimation.IN_UP,false);
                	// Zeroing the wheels and clearing actionView makes the panel's buttons create
                	// a new delay.
                	hours_whl.setCurrentItem(0, true);
                	mins_whl.setCurrentItem(0, true);
                	secs_whl.setCurrentItem(0, true);
                	actionView = null;
                }
            }
        });
        if(mode == EDITING) {
        	editing = true;
        	setTitle(eventName);
        } else {
        	editing = false;
        }
        
		hours_whl = (WheelView) findViewById(R.id.hours);
		// The hours wheel runs 0–23 and the minute and second wheels 0–59, all cyclic and shown
		// with two digits.
		hours_whl.setViewAdapter(new NumericWheelAdapter(this, 0, 23, "%02d"));
		hours_whl.setCyclic(true);

		mins_whl = (WheelView) findViewById(R.id.mins);
		mins_whl.setViewAdapter(new NumericWheelAdapter(this, 0, 59, "%02d"));
		mins_whl.setCyclic(true);

		secs_whl = (WheelView) findViewById(R.id.secs);	
		secs_whl.setViewAdapter(new NumericWheelAdapter(this, 0, 59, "%02d"));
		secs_whl.setCyclic(true);
		
		// The panel's day wheel is hidden, and its label is reused for the seconds caption.
		TextView day_lbl = (TextView) findViewById(R.id.day_lbl);
		day_lbl.setText(getString(R.string.seconds));
		
		View day_whl = findViewById(R.id.days);
		day_whl.setVisibility(View.GONE);
		actions_lyt = (LinearLayout) findViewById(R.id.actions_lyt);
		layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);		
		delay_view = findViewById(R.id.delay_time_view);
		delay_view.setVisibility(View.GONE);
		cancel_delay_btn = (Button) delay_view.findViewById(R.id.cancel_btn);
		cancel_delay_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
         		delay_anim = new SlideAnimation(delay_view, activity, 1000);
        		delay_anim.start(SlideAnimation.OUT_DOWN,true);
            }
        });
		set_delay_btn = (Button) delay_view.findViewById(R.id.done_btn);
		set_delay_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String delaystr = getTimeString();
            	Log.d("Delay "+delaystr);
            	if(actionView != null) {
            		actionView.setDelay(delaystr);
            		actionView = null;
            	} else {
            		EventActionView view = new EventActionView(activity,null,true, false);
            		// Only new fixed delays are checked: 00:00:02 gives 2 seconds, below 3, so it
            		// becomes 00:00:03 and the user is told. Edits to an existing delay are kept
            		// as entered.
            		if(getDelaySecs(delaystr) < 3) { // check for minimum delay of 3 seconds.
            			delaystr = "00:00:03";
            			Home.userMessage(R.string.error_delay_minimum);
            		}
                	view.setDelay(delaystr);
                	if(eventActionViews == null) {
                		eventActionViews = new ArrayList<EventActionView>();
                	}
                	eventActionViews.add(view);
                	actions_lyt.addView(view);
            	}
         		delay_anim = new SlideAnimation(delay_view, activity, 1000);
        		delay_anim.start(SlideAnimation.OUT_DOWN,true);
            }
        });
		random_btn = (Button) delay_view.findViewById(R.id.random_btn);
		random_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// A leading "r" marks the delay as random, for example "r00:01:30".
            	String delaystr = "r"+getTimeString();
            	Log.d("Delay "+delaystr);
            	if(actionView != null) {
            		actionView.setDelay(delaystr);
            		actionView = null;
            	} else {
            		EventActionView view = new EventActionView(activity,null,true, false);
                	view.setDelay(delaystr);
                	eventActionViews.add(view);
                	actions_lyt.addView(view);
            	}
         		delay_anim = new SlideAnimation(delay_view, activity, 1000);
        		delay_anim.start(SlideAnimation.OUT_DOWN,true);
            }
        });
		
		// Puts this instance in a static field of Home.
		Home.eventActionsActivity = this;
    	Home.showHelp(R.string.help5, this);
        // Runs last, because checkActionCount only acts once action_btn has been found.
        createList();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuItem mnu_done = menu.add(0, MENU_DONE, 0, R.string.done).setIcon(R.drawable.ic_action_navigation_accept_dark);
	    MenuItemCompat.setShowAsAction(mnu_done, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	    return super.onCreateOptionsMenu(menu);
	}

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {  
		 switch(item.getItemId()) {	      
		 // Done is handled here and returns true, while the home button still falls through to
		 // default handling.
		 case MENU_DONE:
			 doneClicked();
			 break;
		 case android.R.id.home:
			 if(mode == ADDING) {   
				 Home.removeEventNamed(eventName);
			 }
		    return super.onOptionsItemSelected(item);
		 default:
	      return super.onOptionsItemSelected(item);
		 }
		 return true;
	 }
	
	/**
	 * Does nothing while more than 10 actions are listed. A renamed event is cleared and given the
	 * new name, then gets the actions built from the views. If no event has that name yet, it is
	 * added; otherwise the existing one takes these actions and Home is saved. storeEvent runs one
	 * second later on a Timer thread.
	 */
	private void doneClicked() {
		if(checkActionCount()) {
			if(event != null){
				if(!(event.getName().equals(eventName))) {
					event.clear();
					event.setName(eventName);
				}
				event.setActions(getActionList());
				Event eventdest = Home.getEventNamed(event.getName());
				if(eventdest == null) { // event hasn't been added previously
					Home.addEvent(event);
				} else { // updating event as name already exists.
					eventdest.setActions(event.getActions());
					Home.save();
				}
				final Timer tmr = new Timer();
				tmr.schedule(new TimerTask(){
					public void run() {    
						Log.d("setting revised event");
						event.storeEvent();
						// The Timer's thread ends once this, its only task, has run.
						tmr.cancel();
					}
				},1000);
			}
			// A newly added event has to appear in the events screen's list.
			if(mode == ADDING) {
				EventsActivity eventsActivity = Home.eventsActivity;
				if(eventsActivity != null) {
					 eventsActivity.recreateList();
				 }
			}
			finish();
		}
	}
	
	/**
	 * Needs three colon-separated integer fields: "01:02:03" gives 3600 + 120 + 3 = 3723.
	 */
	private int getDelaySecs(String delay_str) {	
        String[] arr = delay_str.split(":");
        int hrs = Integer.parseInt(arr[0]);
        int mins = Integer.parseInt(arr[1]);
        int secs = Integer.parseInt(arr[2]);
        return hrs*60*60 + mins*60 + secs;
	}
	/**
	 * Each delay view is added, via Event.sumDelays, to the action before it, and the total is
	 * reset at each new action. For action A, delay 5s, delay 3s, action B, A gets the combined
	 * delay and B gets 00:00:00. Delays that come before the first action have no action to join
	 * and are dropped.
	 */
	public ArrayList<Action> getActionList() {	
		ArrayList<Action> actions = new ArrayList<Action>();	
		Action action = null;
		boolean added = false;
		String delay = "00:00:00";	
		if(eventActionViews != null) {
			for(EventActionView view : eventActionViews) {
				if(view.isDelay()) {
					delay = Event.sumDelays(delay, view.getDelay());
				} else { // it is an action, add the previous one, if it's not null
					if(action != null) {
						if(!added) {
							action.setDelay(delay); // previous action gets the delays that follow it
							actions.add(action);
						}
					}
					added = false;
					action = view.getAction();
					delay = "00:00:00"; // reset
				}
			}
		}
		if(action != null) {
			if(!added) {
				action.setDelay(delay);
				actions.add(action);
			}
		}
		return actions;
	}
	
	protected void launchEventDevicesActivity(int mode) {
        Intent products = new Intent(this,EventDevicesActivity.class);  
        products.putExtra("eventName", eventName);
        products.putExtra("mode", mode);
        products.putExtra("launchActivity", "EventActionsActivity");
        startActivity(products);
	}
	
	/**
	 * Reads the three wheels as hh:mm:ss, for example 1 h, 5 min, 9 s gives "01:05:09".
	 */
	public String getTimeString() {
		int hours = hours_whl.getCurrentItem();
		int mins = mins_whl.getCurrentItem();
		int secs = secs_whl.getCurrentItem();
		return String.format("%02d:%02d:%02d", hours, mins, secs);
	}

	/**
	 * Rebuilds the layout with name_txt as its first child. Each action becomes an action view,
	 * followed by a delay view built from the same action when its delay is not 00:00:00.
	 */
	private void createList() {
		if(event != null) {
			actions_lyt.removeAllViewsInLayout();
			actions_lyt.addView(name_txt);
			if(event.getId() < 2) { // events with id below 2 can't be renamed
				name_txt.setVisibility(View.GONE);
			}
			eventActionViews = new ArrayList<EventActionView>();
			ArrayList<Action> actions = event.getActions();
			for(Action action : actions) {
				EventActionView actionView = new EventActionView(this, action, false, false);
				actions_lyt.addView(actionView);
				eventActionViews.add(actionView);
				if(!(action.getDelay().equals("00:00:00"))) {
					EventActionView delayView = new EventActionView(this, action, true, false);
					actions_lyt.addView(delayView);
					eventActionViews.add(delayView);
				}
			}
		    checkActionCount();
		}
	}
	/**
	 * Appends action views at the end of the list and layout, then checks the action limit.
	 */
	public void addActions(ArrayList<Action> actions) {
		for(Action action : actions) {
			actionView = new EventActionView(this, action, false, false);
			actions_lyt.addView(actionView);
			eventActionViews.add(actionView);
		}
	    checkActionCount();
	}
	/**
	 * Only delay views whose values can be read open the panel, with the wheels set to their
	 * hours, minutes and seconds.
	 */
	public void showDelayView(EventActionView view) {
		if(view != null) {
			if(view.isDelay()) {
				int[] delays = view.getDelayValues();
				if(delays != null) {
	        		hours_whl.setCurrentItem(delays[0]);
	        		mins_whl.setCurrentItem(delays[1]);
	        		secs_whl.setCurrentItem(delays[2]);
	        		actionView = view; //need to refer to this afterwards
	        		delay_view.setVisibility(View.VISIBLE);
	        		delay_anim = new SlideAnimation(delay_view, activity, 1000);
	        		delay_anim.start(SlideAnimation.IN_UP,false);
				}
			}
		}
	}
	public void removeActionView(EventActionView view) {
		if(view != null) {
			// Removed from both the list and the layout so they stay in step, then the first-view
			// flag is set again.
			eventActionViews.remove(view);
			actions_lyt.removeView(view);
			updateUpButton();
		}
	}
	public void moveActionViewUp(EventActionView actionView) {
		if(actionView != null) {
			// The list index is one less than the layout index, because name_txt is the layout's
			// first child.
			int index = eventActionViews.indexOf(actionView);
			if(index == -1) {
				Log.d("moveActionViewUp view not found in list.");
			} else {
				if(index == 0) {
					Log.d("Trying to move index 0");
				}
				eventActionViews.remove(actionView);
				eventActionViews.add(index-1, actionView);
				actions_lyt.removeView(actionView);
				// Adding at the old list index puts the view one place higher in the layout, just
				// as add(index-1) does in the list.
				actions_lyt.addView(actionView, index);
				updateUpButton();
			}
		}
	}

	/**
	 * Walks the list so that exactly one view, the first, is flagged as first.
	 */
	private void updateUpButton() { //effectively set first to true and rest false
		boolean up = true;
        for(EventActionView view : eventActionViews) {
        	view.setFirst(up);
        	up = false;
        }
	}
	
	/**
	 * Each pass finds the first delay that directly follows another delay, adds its time to the
	 * earlier one and removes it. The scan then starts again, because the list has changed. Delays
	 * D1, D2 and D3 take two passes: D2 is merged into D1, then D3.
	 */
	private void refreshList() {
		boolean delays_done = false;
		do {
			String delaystr = null;
			EventActionView view_to_delete = null;
			EventActionView delay_view = null;
			for(EventActionView view : eventActionViews) {
				if(view.isDelay()) {
					if(delay_view == null) { //this is the first
						delay_view = view;
					} else { // there is a second delay so add it and delete it
						delaystr = view.getDelay();	
						view_to_delete = view;
						break;
					}
				} else { // reset at action
					delay_view = null;
					delaystr = null;
				}
			}
			if(view_to_delete != null) {
				removeActionView(view_to_delete);
				delay_view.addDelay(delaystr);
			} else {
				delays_done = true;
			}
		} while(!delays_done);
	    checkActionCount();
	}
	
	/**
	 * Returns true when action_btn has not been found yet. With exactly 10 actions the add button
	 * is hidden but the result is still true; above 10 the user is warned and Done is blocked.
	 */
	private boolean checkActionCount() {
		boolean ok = true;
		if(action_btn != null) {
			int action_count = 0;
			if(eventActionViews != null) {
				for(EventActionView view : eventActionViews) {
					if(!view.isDelay()) {
						action_count++;
					}
				}
			}
			if(action_count > 10) {
				Home.userMessage(R.string.error_actions_limit);
				action_btn.setVisibility(View.INVISIBLE);
				ok = false;
			} else if (action_count == 10) {
				action_btn.setVisibility(View.INVISIBLE);
			} else {
				action_btn.setVisibility(View.VISIBLE);				
			}
		}
		return ok;
	}
}
