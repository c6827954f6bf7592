/*
 * Shows one zone's devices and moods as a vertical list of panels and lets the user add, edit,
 * reorder and delete them. buildDisplay rebuilds the panels and the editableDevices list from the
 * zone; it runs on each resume and after every change, and mEditing makes a rebuild keep edit
 * mode. While the activity is resumed it registers itself in Home.zoneActivity. Deleting a device
 * starts RemoveDeviceFromEvents, which strips the device from stored events and timers in the
 * background behind a progress dialog. A status bar shows hub and home-network state once the
 * network service is bound.
 */
package com.mimeren.lightwaverf.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.Constants;
import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.NetworkServiceListener;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.customViews.BaseDeviceView;
import com.mimeren.lightwaverf.customViews.DeviceViewFactory;
import com.mimeren.lightwaverf.customViews.EditableView;
import com.mimeren.lightwaverf.customViews.MoodView;
import com.mimeren.lightwaverf.customViews.StatusBar;
import com.mimeren.lightwaverf.helpers.FauxActionBarHelper;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.mimeren.lightwaverf.model.Action;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Event;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.LTimer;
import com.mimeren.lightwaverf.model.Mood;
import com.mimeren.lightwaverf.model.Zone;
import com.mimeren.lightwaverf.udp.UdpSend;
import com.mimeren.lightwaverf.util.Log;

import java.util.ArrayList;

public class ZoneActivity extends BaseActivity{

	/**
	 * Looked up by name in onCreate and fetched again after a device is added, so it reflects
	 * Home's current copy.
	 */
	protected Zone zone;
	private LinearLayout productViewLayout;
    protected LinearLayout zoneView;
    private LayoutInflater inflater;
    /**
     * Holds the panels in display order; buildDisplay replaces it on every rebuild, so edit, error
     * and listing-position updates always act on the panels now on screen.
     */
    private ArrayList<EditableView> editableDevices;
    /**
     * Set and cleared only by makeDevicesEditable and makeDevicesNormal; a rebuild reads it to put
     * fresh panels back into edit mode.
     */
    private boolean mEditing;
    protected String zoneName;
    protected ViewGroup.LayoutParams layoutParams;
    private RemoveDeviceFromEvents removeDeviceFromEventsAS;
    /**
     * Kept in a field because the type picker's click listener is created once and must read the
     * name entered most recently, not the one from its first use.
     */
    protected String deviceName;
    protected ListView deviceTypePicker;
    private ProgressDialog progress;
    protected View zoneItemsScrollView;
    private StatusBar mStatusBar;

    /**
     * Both callbacks guard against a missing status bar, since the listener can fire whenever the
     * service reports a change.
     */
    private NetworkServiceListener mNetworkListener = new NetworkServiceListener() {

        @Override
        public void onHubStateChange(boolean remote) {
            if(mStatusBar != null)
                mStatusBar.updateHubAvailability(remote);
        }

        @Override
        public void onNetworkStateChange(String currentSSID) {
            if(mStatusBar != null)
                mStatusBar.updateHomeNetworkStatus(currentSSID);
        }
    };

    @Override
    public boolean networkServiceRequired() {
        return true;
    }
    
    /**
     * The dialog is created on first use and reused after that; hideProgress needs a prior call to
     * showProgress, or progress is still null.
     */
    public void showProgress() {
		if(progress == null) {// create the first time 
			progress = ProgressDialog.show(ZoneActivity.this, "", 
					Home.getString(R.string.please_wait), true);			
		} else {
			progress.show();
		}	
	}
	
	public void hideProgress() {
		progress.dismiss();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Constants.init(this);
        // Get the zone name and retrieve the zone object.
        zoneName = getIntent().getExtras().getString("zoneName");
        // The extra "zoneName" must be present, or getExtras() or the lookup fails before the view
        // is built.
        zone=Home.getZone(zoneName);
        // Creates an inflater
        inflater = LayoutInflater.from(getBaseContext());
        // Loads zone view from zone_view.xml
        setContentView(R.layout.zone_view);
        
        TextView zoneNameView = (TextView) findViewById(R.id.headingTextView);
        zoneNameView.setText(zoneName);
        
        zoneItemsScrollView = findViewById(R.id.zoneItemsScrollView);

        // Locates the LinearLayout where product views are to be added.
        zoneView = (LinearLayout) findViewById(R.id.zoneItems);
        
        ImageButton headingBackButton = (ImageButton)findViewById(R.id.headingBackButton);
        headingBackButton.setVisibility(View.VISIBLE);
        headingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        ImageButton headingLeftButton = (ImageButton)findViewById(R.id.headingLeftButton);
        // The Edit button and the Add button start in their default labels; toggleEdit later swaps
        // the left one between Edit and Done.
        FauxActionBarHelper.updateButton(headingLeftButton, R.string.edit); // default state
        headingLeftButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ZoneActivity.this.toggleEdit((ImageButton) v);
			}
        });
        
        ImageButton headingRightButton = (ImageButton)findViewById(R.id.headingRightButton);
        FauxActionBarHelper.updateButton(headingRightButton, R.string.add); // default state
        headingRightButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ZoneActivity.this.addDevice();
			}
        });
        
        Home.showHelp(R.string.help2, this);

        // Found after the header is set up; it stays null if the layout has no status bar, which
        // every caller checks.
        mStatusBar = (StatusBar) findViewById(R.id.status_bar);
	}
	
	
	/**
	 * A new task is created per call because an AsyncTask can run only once; the progress dialog
	 * is shown first and hidden by the task when it ends.
	 */
	public void removeDeviceFromEvents(Device device) {
		
		// Removes this device from all events and timers that use it
		
		Log.d("removeDeviceFromEvents " + device.getName());
		if(removeDeviceFromEventsAS != null) removeDeviceFromEventsAS = null;
		showProgress();
		removeDeviceFromEventsAS = new RemoveDeviceFromEvents();
		removeDeviceFromEventsAS.execute(device);
	}
	
	/**
	 * layoutParams is created before any panel or divider is built, because addHorizontalDivider
	 * copies it.
	 */
	private void buildDisplay(){
    	editableDevices = new ArrayList<EditableView>(10);
    	zoneView.removeAllViews();
        if(layoutParams == null)
            layoutParams = new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty zone leaves the list blank, with not even a divider.
        if(zone.getDevices().size() > 0) {
        	createProductView();
        }
        if(mEditing) {
        	makeDevicesEditable();
        }
    }
    
	/**
	 * Device panels and dividers go straight into zoneView; the empty vertical layout is appended
	 * after them.
	 */
	protected void createProductView(){
		// Adds a horizontal rule, then each device panel

        // Creates a vertical layout to hold all the devices
    	productViewLayout = new LinearLayout(this);
        productViewLayout.setOrientation(LinearLayout.VERTICAL);
        productViewLayout.setLayoutParams(layoutParams);
                   
    	// Add the devices to that location
        ArrayList<Device> devices = zone.getDevices();
        if(devices.size() > 0)
        	addDevicesToDisplay(zoneView, devices);
 
        // Add this zone layout the existing parent layout
        zoneView.addView(productViewLayout);
    }
    
    protected void toggleEdit(ImageButton v) {
	    // sets responds to click of Edit/Done button
	    // toggle the button state
	    ImageButton right_btn = (ImageButton) findViewById(R.id.headingRightButton);
	    // Goes by the button's tag: a tag equal to R.string.edit means edit mode is starting,
	    // anything else means Done was pressed. Add is hidden while editing.
	    if(v.getTag().equals(R.string.edit)) {
		    FauxActionBarHelper.updateButton(v, R.string.done);
		    makeDevicesEditable();
	        right_btn.setVisibility(View.INVISIBLE);
	    } else {
		    FauxActionBarHelper.updateButton(v, R.string.edit);
	        makeDevicesNormal();
	        right_btn.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Text is set only for a non-empty string; width and height are forced to match-parent and
     * wrap-content whatever the given params held.
     */
    private TextView createDivider(String s, ViewGroup.LayoutParams layoutParams) {
		
    	// create a text box
    	TextView theDivider = new TextView(this);
    	
    	// create the Box to be applied
    	if(s!=null && s.length()>0)
     	   theDivider.setText(s);
    	    
    	// Style the text box
    	RelativeLayout.LayoutParams dividerLayout = new RelativeLayout.LayoutParams(layoutParams);
        
        dividerLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dividerLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        theDivider.setTextAppearance(this, R.style.heading);
        theDivider.setLayoutParams(dividerLayout);
        
        return theDivider;
    }

	/**
	 * Draws a divider above the first panel and one below each panel, so n devices give n+1
	 * dividers. Null entries are skipped.
	 */
	private void addDevicesToDisplay(LinearLayout zoneView, ArrayList<Device> devices) {

	    addHorizontalDivider(zoneView);

        for(Device _device:devices) {
            if(_device!=null){
                View deviceView = DeviceViewFactory.getDeviceView(this,_device);
                // The factory's views must implement EditableView, or this cast throws.
                editableDevices.add((EditableView) deviceView);
                // set the colour of box , pink = error
                if(_device.isError())
                    deviceView.setBackgroundColor(getResources().getColor(R.color.Pink));
                else
                    deviceView.setBackgroundColor(Color.WHITE);
                zoneView.addView(deviceView);
                // adds horizontal divider below each item
                addHorizontalDivider(zoneView);
            }
        }
	}
	// Add a device to the zone
    private void addDevice() {
    	// gets name of device to be added
        AlertDialog.Builder alert=new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.device_mood));
        // Assigns the layout for user input.
        View addDeviceView=inflater.inflate(R.layout.add_device_view,null);
        alert.setView(addDeviceView);
        final TextView deviceNameTextView = (TextView)addDeviceView.findViewById(R.id.deviceName);
        // The OK button passes the raw text on; unwanted characters are stripped in
        // displayDeviceTypePicker. Cancel closes the dialog and does nothing.
        alert.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                displayDeviceTypePicker(deviceNameTextView.getText().toString());
            }
        });

        alert.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
            }
        });

        alert.show();
    }

    protected void displayDeviceTypePicker(String _deviceName) {
        // The legal_characters resource is used as a regular expression, and every match is
        // removed from the name.
        deviceName = _deviceName.replaceAll(Home.getString(R.string.legal_characters), "");
        Log.d("displayDeviceTypePicker deviceName=" + deviceName);

        // The picker is set up once and only shown again on later calls. Debug builds list a
        // different set of type names.
        if(deviceTypePicker==null) {
            deviceTypePicker = (ListView)findViewById(R.id.deviceTypePicker);
            ArrayAdapter<CharSequence> deviceTypeAdapter;
            if(LightWaveApp.isDebug()) {
                deviceTypeAdapter = ArrayAdapter.createFromResource(getApplication(),
                                R.array.device_type_friendly_names_debug,
                                R.layout.device_type_view);   
            } else {
                deviceTypeAdapter = ArrayAdapter.createFromResource(getApplication(),
                                R.array.device_type_friendly_names,
                                R.layout.device_type_view);                    
            }
            deviceTypePicker.setAdapter(deviceTypeAdapter);

            deviceTypePicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // create the device and register it to the hub
                    Home.addDeviceToZone(zoneName, (int) id, deviceName);
                    zone = Home.getZone(zoneName);
                    deviceTypePicker.setVisibility(View.GONE);
                    zoneItemsScrollView.setVisibility(View.VISIBLE);
                    buildDisplay();
                }
            });
        }

        // The picker replaces the device list until a type is chosen; the click handler swaps them
        // back and rebuilds.
        zoneItemsScrollView.setVisibility(View.GONE);
        deviceTypePicker.setVisibility(View.VISIBLE);
    }

	// this is used to notify ZoneActivity that item have been moved so we can rebuild the display
	public void itemWasMoved() {
		buildDisplay();
		makeDevicesEditable();
	}
	
	
    private void makeDevicesEditable() {
    	mEditing = true;
    	boolean first = true;
        // Only the first panel gets true, so it can drop its move-up control.
        for(EditableView deviceView: editableDevices){
        	deviceView.startEdit(first);
        	first = false;
        }
    }
    
    private void makeDevicesNormal(){
    	mEditing = false;
    	int index = 0;
    	// index counts every panel, devices too, so with panels [device, mood, mood] the moods get
    	// listing positions 1 and 2.
    	for(EditableView deviceView: editableDevices){
    		deviceView.endEdit();
    		deviceView.checkPairing();
    		
            // update mood listing positions
            if(deviceView instanceof MoodView){
                Log.d("Updating Mood listingPosition to %d", index);
               MoodView currentMoodView = (MoodView)deviceView;
               Mood currentMood = currentMoodView.getMood(); 
               // can be null if still being created
               if(currentMood != null)
                   currentMood.setListingPosition(index);
           }
    		index++;	
    	}
    	
    	// When ensureUniqueDeviceNames reports a change, the list is rebuilt so the panels show
    	// the new names; mEditing is already false, so the rebuilt panels stay normal.
    	zone.updateDevicesAndMoods();
    	if(zone.ensureUniqueDeviceNames()){
    		buildDisplay();
    	}
    	
    	// make sure keyboard is closed
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Saved after positions and names are settled, so the stored order matches the screen.
        Home.save();
    }
    
    public void refreshDisplayDuringEdit() {
    	buildDisplay();
		makeDevicesEditable();
    }

    private void addHorizontalDivider(LinearLayout addDividerTo) {
    	TextView divider = new TextView(this);
        RelativeLayout.LayoutParams dividerLayout = new RelativeLayout.LayoutParams(layoutParams);
        dividerLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The divider is one scaled pixel high, which needs Constants.init to have run; onCreate
        // and onResume both call it.
        dividerLayout.height = Constants.scaled(1);
        divider.setLayoutParams(dividerLayout);
        divider.setBackgroundColor(Color.GRAY);
        addDividerTo.addView(divider);
    }
    
    /**
     * Matches by object identity and stops at the first match. A device with no panel on screen
     * keeps its error flag unchanged. Every panel must be a BaseDeviceView for the cast to work.
     */
    public void setDeviceError(Device device) {
		for(EditableView v:editableDevices) {
			BaseDeviceView view = (BaseDeviceView)v;
			if(device == view.getDevice()) {
				device.setError(true);
				View myView = (View) v;
				myView.setBackgroundColor(getResources().getColor(R.color.Pink));
				break;
			}
		}
	}
	
	/**
	 * Mirror of setDeviceError: clears the flag and paints the matching panel white.
	 */
	public void clearDeviceError(Device device) {
		for(EditableView v:editableDevices) {
			BaseDeviceView view = (BaseDeviceView)v;
			if(device == view.getDevice()) {
				device.setError(false);
				View myView = (View) v;
				myView.setBackgroundColor(getResources().getColor(R.color.White));
				break;
			}
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the rebuild and cleared in onPause, so Home can reach this screen only
        // while it is in front.
        Home.zoneActivity = this;
        Constants.init(this);
        buildDisplay();

        // update the status bar
        if(isServiceBound() && mStatusBar != null){
            mStatusBar.updateHubAvailability(mService.useLocal());
            mStatusBar.updateHomeNetworkStatus(mService.getCurrentSSID());
        }


    }

	@Override
	protected void onPause() {
		Home.zoneActivity = null;
		// Only the reference is dropped here; a task already running keeps going.
		if(removeDeviceFromEventsAS != null){
			removeDeviceFromEventsAS = null;
		}
		// Saves the zone state whenever the screen goes to the background.
		Home.save();
		super.onPause();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
	    View v = getCurrentFocus();
	    // A touch lifted outside a focused text field hides the keyboard; the event is always
	    // passed on.
	    if (event.getAction() == MotionEvent.ACTION_UP && v instanceof EditText) {
	        if (!ViewHelper.isPointInsideView(event.getRawX(), event.getRawY(), v)) {
	            ViewHelper.hideSoftKeyboard(v);
	        }
	    }

	    return super.dispatchTouchEvent(event);
	}

    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        if(mStatusBar != null){
            mStatusBar.updateHubAvailability(mService.useLocal());
            mStatusBar.updateHomeNetworkStatus(mService.getCurrentSSID());
        }

        // Registered after the first status update so later hub and network changes reach the
        // status bar.
        registerNetworkListener(mNetworkListener);
    }

	/*
	 * Removes a deleted device from any events and timers that use it.
	 * Steps through all events and deletes the device from each event's action list,
	 * then removes timers whose command targets the device.
	 * Runs in the background while a progress dialog is shown, and
	 * reports any event the deleted device was involved in.
	 */

	private class RemoveDeviceFromEvents extends AsyncTask<Device, Integer, Long> {

		/**
		 * One entry per removed action, so an event holding two actions for the device is listed
		 * twice.
		 */
		ArrayList<String> eventsAffected = new ArrayList<String>();

		@Override
		protected Long doInBackground(Device... devices) {

			boolean found = false;
			Device aDevice = devices[0];

			// Each pass removes at most one item: the first matching action in the first event
			// that has one or, if there is none, the first matching timer. The loop repeats until
			// a pass finds nothing, and every pass ends with a one-second pause. A device in two
			// events and one timer takes four passes, about four seconds.
			if(aDevice != null){
				String hwKey = aDevice.getHwKey();
				do{
					Log.d("removeDeviceFromEvents AsyncTask " + aDevice.getName());
					found = false;
					try{
						for(Event e: Home.getEvents()) {
							for(Action a : e.getActions()) {
								Device d = a.getDevice();
								if (d == null) continue;
								String h = d.getHwKey();

								Log.d(String.format("removeDeviceFromEvents AS %s %s >> %s",
										d.getName(),
										h,
										hwKey));

								// Devices are matched by hardware key, not identity, so every
								// action naming the same unit is removed.
								if(h.equals(hwKey)){
									found = true;
									eventsAffected.add(e.getName());
									e.removeAction(a);
									// Leaving the loop right after removeAction keeps the for-each
									// from continuing over a list that has just changed.
									break;
								}
							}
							if(found){
								// Only the event that changed is stored.
								e.storeEvent();
								break;
							}
						}
					} catch (RuntimeException re) {
						Log.d("RemoveDeviceFromEvents RuntimeException " + re.toString());
					}

					// now timers
					if(!found && Home.getTimers() != null) {
						for(LTimer t : Home.getTimers()) {
							if(t.cmd != null && !t.cmd.equals("")) {
								Log.d("removing timers that include this device AS %s >> %s", t.cmd, hwKey);

								// A timer belongs to the device when its command starts, after any
								// '!', with the device's hardware key.
								if(t.cmd.startsWith(hwKey) || t.cmd.startsWith("!" + hwKey)){
									found = true;
									// The loop is left right after removal for the same reason as
									// with events.
									Home.removeTimer(t);
                                    // Remember! this is not just removing the timer, it is a packet sent to the unit
									UdpSend.send(String.format("FxP\"%s\"|Delete Timer", t.name));
									break;
								}
							}
						}
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				} while (found && !isCancelled()); // exit when nothing has been found or the task is cancelled
				// Saved once after every pass is done; the progress dialog is then dismissed from
				// this background thread.
				Home.save();
				hideProgress(); // we are done
			}
			// The result is always zero and onPostExecute does not use it.
			return (long)0;
		}

		protected void onProgressUpdate(Integer... progress) {
			// NOT USED
		}

		/**
		 * Only event removals are reported; removing timers alone shows no message.
		 */
		protected void onPostExecute(Long result) {
			// determine if a message is required explaining what has been done
			if(eventsAffected.size()>0){
				// compile the list
				String events_str = "";
				// Joins the names with commas: ["Night", "Away"] becomes "Night, Away".
				for(String s: eventsAffected){
					if(events_str.equals("")){
						events_str = s;
					} else {
						events_str += ", " + s;
					}
				}
				// The joined list sits between the two events_removed texts.
				String message = getString(R.string.events_removed1) +
				events_str +
				getString(R.string.events_removed2);
				Log.d("removeDeviceFromEvents ended " + message);
				Home.showError(Home.getString(R.string.error), message, ZoneActivity.this);
			}
		}
	}
}
