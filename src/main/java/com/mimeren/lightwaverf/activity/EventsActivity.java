/*
 * Lists the stored events, opening EventActivity to control one or, in edit mode, to edit it, and
 * marks events flagged as errors in pink. While alive it registers itself as Home.eventsActivity,
 * which lets EventDevicesActivity call back into it during the add flow. Adding an event asks for
 * a name, creates it through Home, picks devices in EventDevicesActivity, then adds actions in
 * EventActionsActivity. The list is rebuilt from Home on every resume and whenever edit mode is
 * toggled.
 */
package com.mimeren.lightwaverf.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.customViews.EditableActivityListItem;
import com.mimeren.lightwaverf.customViews.EditableListItem;
import com.mimeren.lightwaverf.model.Event;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.udp.UdpSend;

import java.util.ArrayList;

/** List of events.  Allows user to trigger events which change lights and to schedule triggers for the future. */
public class EventsActivity extends BaseActivity {
	
	/*** Views and layout ***/
	
	private LinearLayout listItems;
	private ArrayList<String> eventsList;
	private LayoutInflater inflater;
	private View footer;
	private TextView deviceNameView;
	/**
	 * Set by the add dialog and reused later by launchEventActionsActivity, so both steps of one
	 * add refer to the same event.
	 */
	private String eventName;
	/**
	 * Built by recreateList; the error methods and editEvents walk it, so they depend on the list
	 * having been built first.
	 */
	private ArrayList<EditableListItem> editableItems;

	private EventsActivity activity;
	private Button stop_btn;
	private boolean editing = false;

	protected static final String TAG = "EventsActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events_view);
		
		activity = this;
		
		ScrollView scrollView = (ScrollView) findViewById(R.id.eventsScrollView);
		listItems = (LinearLayout) scrollView.findViewById(R.id.listItems);
		inflater = LayoutInflater.from(getBaseContext());
		
		stop_btn = (Button) findViewById(R.id.stop_btn);
		stop_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends one fixed command string over UDP and then confirms with a message.
				UdpSend.send("FcP\"*\"");
				Home.userMessage(R.string.stop_all_events_message);
			}
		});

		
		// Cleared again in onDestroy, so other screens see null once this one is gone.
		Home.eventsActivity = this;
        
        Home.showHelp(R.string.help3, this);
		
	} // end onCreate

	// re-builds the UI
	public void recreateList(){
		eventsList = Home.getEventNames();
		listItems.removeAllViews();
        editableItems = new ArrayList<EditableListItem>(eventsList.size());
        boolean first = true;
        for (final String eventName : eventsList) {
        	Event event = Home.getEventNamed(eventName);
        	EditableListItem item = new EditableActivityListItem(this, eventName, event, true);
			if (editing){
        		item.startEdit(first);
			}
        	first = false;
			item.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// editing is read when the row is clicked, not when it is built.
					if (editing){
						launchEditEventActivity(eventName);
			    	}
					else{
						launchShowEventActivity(eventName);
					}
				}	
        	});
			// getEventNamed's result is used without a null check, so every listed name must
			// resolve to an event.
			if (event.isError()){
				View myView = item.findViewById(R.id.item_name_view);
				myView.setBackgroundColor(getResources().getColor(R.color.Pink));
			}
        	editableItems.add(item);
			listItems.addView(item);
		}		
	}

	protected void editEvent(String name) {
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.edit_event_called) + name,
            Toast.LENGTH_SHORT).show();
		launchEditEventActivity(name);
	}

	protected void launchEditEventActivity(String name) {
		Intent editEvent = new Intent(this, EventActivity.class);
		editEvent.putExtra("name", name);
		editEvent.putExtra("mode", EventActivity.EDIT_EVENT);
		startActivity(editEvent);
	}

	protected void launchShowEventActivity(String name) {
		Intent showEvent = new Intent(this, EventActivity.class);
		showEvent.putExtra("name", name);
		showEvent.putExtra("mode", EventActivity.CONTROL_EVENT);
		startActivity(showEvent);
	}

	/*** Handling UI events ***/
	
	public void editEvents(){
		if (editing){
			// Leaving edit mode commits renames. id holds the index in Home.getEvents() of the
			// first item whose endEdit reported a name change, and names are made unique before
			// that index is stored.
			boolean nameChanged = false;
			int id = -1;
			if (editableItems != null){
				for (EditableListItem item : editableItems) {
		      		if (item.endEdit()){
		      			nameChanged = true;
		      			if (id == -1){
		      				id = Home.getEvents().indexOf(item.getItem());
		      			}
		      		}
				}
				if (nameChanged){
					Home.ensureUniqueEventNames();
					Home.storeRenamedEvent(id);
				}
			}
		}
		// The flip follows the commit, so endEdit runs only when leaving edit mode.
		editing = !editing;
		recreateList();
	}
	
	public void cancelAdd(){
		editing = false;
		if (footer != null){
			footer.setVisibility(View.GONE);
		}
	}

	
	// get user specified name and creates a new event
	public void addEvent(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.add_event));
		View addDeviceView = inflater.inflate(R.layout.add_device_view, null);
		alert.setView(addDeviceView);
		deviceNameView = (TextView)addDeviceView.findViewById(R.id.deviceName);
		alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Removes every match of the pattern held in the legal_characters resource from
				// the typed name before it is used.
				eventName = deviceNameView.getText().toString().replaceAll(Home.getString(R.string.legal_characters),"");
				// The device picker opens only if Home accepts the new name.
				if (Home.addEventNamed(eventName)){
					Intent eventDevices = new Intent(activity, EventDevicesActivity.class);
					eventDevices.putExtra("eventName", eventName);
					eventDevices.putExtra("mode", EventDevicesActivity.ADDING);
					// Makes EventDevicesActivity's Done take its events-list branch, which stores
					// the event and calls launchEventActionsActivity here.
					eventDevices.putExtra("launchActivity", "EventsActivity");
					startActivityForResult(eventDevices, 22);
				}
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Canceled.
			}
		});
		alert.show();
	}
	
	// Called after adding event devices.
	// Opens activity to add event actions
	public void launchEventActionsActivity(int mode) {
        Intent eventActions = new Intent(activity, EventActionsActivity.class);
		eventActions.putExtra("eventName", eventName);
		eventActions.putExtra("mode", EventActionsActivity.ADDING);
		startActivityForResult(eventActions, 22);
	}	
	
	public void setEditMode(boolean editMode){
		// Sets the opposite value so that editEvents flips it to editMode. For example,
		// setEditMode(false) first sets editing to true, so editEvents commits any renames and
		// ends with editing false.
		editing = !editMode;
		editEvents();
	}
	
	
	/*** System methods ***/

	@Override
	protected void onResume() {
		super.onResume();
		recreateList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Home.eventsActivity = null;
	}

	public void setEventError(Event event) {
      	// Matches by object identity with each row's item and stops at the first match; it sets
      	// the event's error flag and paints that row pink.
      	for (EditableListItem view : editableItems) {
	        if (event == (Event)view.getItem()){
	        	event.setError(true);
				View myView = view.findViewById(R.id.item_name_view);
				myView.setBackgroundColor(getResources().getColor(R.color.Pink));
            	break;
	        }
      	}
	}

	public void clearEventError(Event event) {
      	// Matches by identity like setEventError, then clears the flag and restores the white
      	// background.
      	for (EditableListItem view : editableItems) {
	        if (event == (Event)view.getItem()){
	        	event.setError(false);
				View myView = view.findViewById(R.id.item_name_view);
				myView.setBackgroundColor(getResources().getColor(R.color.White));
            	break;
	        }
      	}
	}
	
}
