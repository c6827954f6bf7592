/*
 * Shows the home's zones as a list of EditableListItem rows, rebuilt from Home on every resume,
 * and lets the user open a zone, add one through an inline name form, or rename and reorder zones
 * in an edit mode. Two profile buttons fire event 0 (arrive) or event 1 (leave), or open the event
 * editor when that event has no actions yet. Once the base class has bound the network service,
 * the activity shows hub reachability and whether the phone is on the home SSID, and shows,
 * enables or hides the at-home checkbox that forces remote sending. While resumed it publishes
 * itself as Home.zonesActivity, and it clears that on pause.
 */
package com.mimeren.lightwaverf.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mimeren.lightwaverf.NetworkServiceListener;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.customViews.EditableListItem;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.mimeren.lightwaverf.model.DawnDusk;
import com.mimeren.lightwaverf.model.Event;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.Zone;
import com.mimeren.lightwaverf.rfSettings.RemoteSettings;
import com.mimeren.lightwaverf.util.Log;

import java.util.ArrayList;

public class ZonesActivity extends BaseActivity {
	public static final int CHANGE_ZONE_ORDER = 20;
	/**
	 * Request code passed to startActivityForResult when a zone is opened from the list.
	 */
	public static final int VIEW_ZONE_DETAILS = 21;

	private EditText zoneName = null;
	private Button homeButton = null;
	private Button awayButton = null;
	private ProgressDialog progress;
	/**
	 * True while the rows are in edit mode; row taps are ignored while it is set, and editZones
	 * acts on the old value before flipping it.
	 */
	private boolean editing = false;
	private ScrollView zoneScrollView;
	private LinearLayout newZone;
	private LinearLayout listItems;
	/**
	 * Zone names as of the last recreateList; addZone reads its size, so recreateList must have
	 * run first, which onResume ensures.
	 */
	private ArrayList<String> zonesList;
	/**
	 * Rows in the same order as zonesList; replaced as a whole by each recreateList.
	 */
	private ArrayList<EditableListItem> editableItems;
	private CheckBox athome_chk;
	private RelativeLayout switch_lyt;
	private Button switchhome_btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zones_view);

		zoneScrollView = (ScrollView) ZonesActivity.this.findViewById(R.id.zoneScrollView);
		listItems = (LinearLayout) zoneScrollView.findViewById(R.id.listItems);

		newZone = (LinearLayout) findViewById(R.id.newZone);
		newZone.setVisibility(View.GONE);

		athome_chk = (CheckBox) findViewById(R.id.athome_chk);
		athome_chk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A checked box means at home, so the service is told to force remote when the box
				// is unchecked; the click has no effect on the service while it is unbound.
				if (isServiceBound()) {
					mService.setForceRemote(!athome_chk.isChecked());
				}
			}
		});

		homeButton = (Button) findViewById(R.id.zoneHomeProfileButton);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("Arrive Home pressed");
				// Event 0 is the arrive profile; when it has no actions the editor opens instead,
				// and only a fired event moves the highlight to mode 1.
				Event event = Home.getEventById(0);
				if (event != null) {
					if (event.getActions().size() == 0) {
						editEvent(event);
					} else {
						event.triggerEvent(null);
						updateHomeAway(1);
					}
				}
			}
		});

		awayButton = (Button) findViewById(R.id.zoneAwayProfileButton);
		awayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("Leave Home pressed");
				// Event 1 is the leave profile, handled the same way as event 0 but highlighting
				// mode 2.
				Event event = Home.getEventById(1);
				if (event != null) {
					if (event.getActions().size() == 0) {
						editEvent(event);
					} else {
						event.triggerEvent(null);
						updateHomeAway(2);
					}
				}
			}
		});

		switchhome_btn = (Button) findViewById(R.id.switchhome_btn);
		switchhome_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("Switch Home pressed");
				Intent intent = new Intent(ZonesActivity.this, HomesActivity.class);
				ZonesActivity.this.startActivity(intent);
			}
		});

		zoneName = (EditText) findViewById(R.id.newZoneName);
		switch_lyt = (RelativeLayout) findViewById(R.id.switch_lyt);
	}

	@Override
	public boolean networkServiceRequired() {
		return true;
	}

	private void editEvent(Event event) {
		Intent actions_int = new Intent(this, EventActionsActivity.class);
		actions_int.putExtra("eventName", event.getName());
		actions_int.putExtra("mode", EventActionsActivity.EDITING);
		startActivity(actions_int);
	}

	/**
	 * Mode 0 clears both highlights, 1 highlights arrive and 2 highlights leave; any other value
	 * leaves both backgrounds as they are.
	 */
	private void updateHomeAway(int mode) {
		switch (mode) {
		case 0:
			homeButton.setBackgroundResource(R.drawable.arrive_btn);
			awayButton.setBackgroundResource(R.drawable.leave_btn);
			break;
		case 1: // home
			homeButton.setBackgroundResource(R.drawable.arrive_sel_btn);
			awayButton.setBackgroundResource(R.drawable.leave_btn);
			break;
		case 2: // away
			homeButton.setBackgroundResource(R.drawable.arrive_btn);
			awayButton.setBackgroundResource(R.drawable.leave_sel_btn);
			break;
		}
	}

	@Override
	public Context getServiceBindableContext() {
		return getParent();
	}

	/**
	 * Rebuilds every row from Home's current zone names, replacing both the views and
	 * editableItems, so any edit state on the old rows is lost. Each listener captures its own
	 * zone name and opens that zone only when not in edit mode.
	 */
	public void recreateList() {
		zonesList = Home.getZoneNames();

		listItems.removeAllViews();
		editableItems = new ArrayList<EditableListItem>(zonesList.size());
		for (final String zoneName : zonesList) {
			Zone zone = Home.getZone(zoneName);
			EditableListItem item = new EditableListItem(this, zoneName, zone);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!editing) {
						launchZone(zoneName);
					}
				}
			});
			editableItems.add(item);
			listItems.addView(item);
		}
	}

	public void setHomeAwayButtons() {
		// Only the exact names "Home" and "Away" change anything, and the other button's pressed
		// state is not cleared.
		String activeProfile = Home.getActiveProfile();
		if (activeProfile.equals("Home")) {
			homeButton.setPressed(true);
		} else if (activeProfile.equals("Away")) {
			awayButton.setPressed(true);
		}
	}

	protected void launchZone(String zoneName) {
		Intent zone = new Intent(this, ZoneActivity.class);
		zone.putExtra("zoneName", zoneName);
		startActivityForResult(zone, VIEW_ZONE_DETAILS);
	}

	/**
	 * Hides the list with INVISIBLE, so it keeps its space, and shows the name form; the hint
	 * changes when no zones exist yet.
	 */
	public void addZone() {
		int hintStringId = R.string.add_another_room;
		if (zonesList.size() == 0)
			hintStringId = R.string.your_first_room;
		zoneName.setHint(hintStringId);
		zoneScrollView.setVisibility(View.INVISIBLE);
		newZone.setVisibility(View.VISIBLE);
	}

	public void cancelAdd() {
		zoneName.setText("");
		zoneScrollView.setVisibility(View.VISIBLE);
		newZone.setVisibility(View.GONE);
	}

	public void saveAdd() {
		// Every match of the legal_characters resource, used as a regular expression, is removed;
		// if nothing remains no zone is added, and in either case cancelAdd clears the field and
		// returns to the list.
		String newZone = zoneName.getText().toString().replaceAll(Home.getString(R.string.legal_characters), "");
		if (newZone != null && newZone.length() > 0) {
			Home.addZone(newZone);
			zoneName.setText("");
			recreateList();
		}
		cancelAdd();
	}

	/**
	 * Leaving edit mode ends editing on each row, lets Home resolve duplicate names and then
	 * rebuilds the list; entering it only marks the rows editable. The flag flips after the
	 * branch, even when editableItems is null.
	 */
	public void editZones() {
		if (editing) {
			if (editableItems != null) {
				for (EditableListItem item : editableItems)
					item.endEdit();
				Home.ensureUniqueZoneNames();
				recreateList();
			}
		} else
			setItemsEditable();
		editing = !editing;
	}

	/**
	 * The first row gets startEdit(true) and every later row startEdit(false); editableItems must
	 * already be built.
	 */
	public void setItemsEditable() {
		boolean first = true;
		for (EditableListItem item : editableItems) {
			item.startEdit(first);
			first = false;
		}
	}

	/**
	 * The rebuild drops edit state, so edit mode is applied again to the fresh rows.
	 */
	public void itemWasMoved() {
		recreateList();
		setItemsEditable();
	}

	/**
	 * Stores the opposite of the wanted mode so that editZones, which toggles, runs the matching
	 * branch; for example edit=true sets editing to false, editZones marks the rows editable and
	 * flips the flag to true.
	 */
	public void setEditMode(boolean edit) {
		editing = !edit;
		editZones();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {

		Log.d("onResume");
		super.onResume();

		// When the service is already bound the icons are refreshed now; otherwise onServiceBound
		// refreshes them once the connection arrives.
		if (isServiceBound()) {
			updateHubAvailability(mService.useLocal());
			updateHomeNetworkStatus(mService.getCurrentSSID());
		}

		recreateList();

		// Falls back to the account email when the home has no name, and sets the title only when
		// a parent activity exists.
		String displayName = Home.getName();
		if (displayName == null || displayName.equals(""))
			displayName = Home.getEmail();
		Activity activity = getParent();
		if (activity != null) {
			activity.setTitle(displayName);
		}
		Home.zonesActivity = this;

		// The switch-home panel shows only when Home enables it and demo mode is off.
		if (Home.getShowSwitchPanel() && !Home.getDemoMode()) {
			switch_lyt.setVisibility(View.VISIBLE);
		} else {
			switch_lyt.setVisibility(View.GONE);
		}

		Home.removeOutOfDateTimers();

		DawnDusk.init(this);
		// When checkDawnDusk returns false, new times are requested for the home's coordinates,
		// which Home stores as strings and which are parsed here.
		if (!DawnDusk.checkDawnDusk()) {
			float lat = Float.parseFloat(Home.getLat());
			float lon = Float.parseFloat(Home.getLon());
			RemoteSettings.getDawnDusk(lat, lon, DawnDusk.getDST());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Home.zonesActivity = null;
	}

	/**
	 * The dialog is created on the first call and reused after that; hideProgress must only follow
	 * a showProgress call.
	 */
	public void showProgress() {
		if (progress == null) {
			progress = ProgressDialog.show(this, "", Home.getString(R.string.please_wait), true);
		} else {
			progress.show();
		}
	}

	public void hideProgress() {
		progress.dismiss();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// listen for touch events for editText, to save data and hide the
		// keyboard
		View focusBefore = getCurrentFocus();

		// Normal dispatch runs first; afterwards, if an EditText had focus before the touch, an
		// ACTION_UP outside the focused view hides the keyboard.
		boolean ret = super.dispatchTouchEvent(event);

		if (focusBefore instanceof EditText) {
			View focusedView = getCurrentFocus();
			int[] scrcoords = new int[2];
			focusedView.getLocationOnScreen(scrcoords);
			// Converts the raw screen point into the view's parent coordinates; for example raw x
			// 300, left 20 and screen x 120 give x 200, which is then checked against the
			// left-to-right range.
			float x = event.getRawX() + focusedView.getLeft() - scrcoords[0];
			float y = event.getRawY() + focusedView.getTop() - scrcoords[1];

			if (event.getAction() == MotionEvent.ACTION_UP
					&& (x < focusedView.getLeft() || x >= focusedView.getRight() || y < focusedView.getTop() || y > focusedView.getBottom())) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		}
		return ret;
	}

	@Override
	protected void onServiceBound() {
		super.onServiceBound();
		updateHubAvailability(mService.useLocal());
		updateHomeNetworkStatus(mService.getCurrentSSID());

		registerNetworkListener(mNetworkListener);
	}

	/**
	 * Forwards hub and SSID changes to the same update methods that onServiceBound uses.
	 */
	private NetworkServiceListener mNetworkListener = new NetworkServiceListener() {
		@Override
		public void onHubStateChange(boolean available) {
			ZonesActivity.this.updateHubAvailability(available);
		}

		@Override
		public void onNetworkStateChange(String ssid) {
			ZonesActivity.this.updateHomeNetworkStatus(ssid);
		}
	};

	private void updateHubAvailability(boolean available) {
		// The icon is looked up on each call, and nothing happens when the layout lacks it.
		ImageView remoteIcon = (ImageView) findViewById(R.id.remote);
		if (remoteIcon != null) {
			remoteIcon.setImageResource((available) ? R.drawable.icon_wifi0001 : R.drawable.icon_wifi0002);
		}
	}

	private void updateHomeNetworkStatus(String ssid) {
		// ssid must not be null, and mService is used without a bound check; the callers are
		// onResume when bound, onServiceBound and the registered listener.
		boolean homeNetwork = ssid.equals(Home.getSSID());
		ImageView home_img = (ImageView) findViewById(R.id.home);
		if (home_img != null) {
			home_img.setImageResource((homeNetwork) ? R.drawable.icon_home1 : R.drawable.icon_home2);
			home_img.setVisibility((TextUtils.isEmpty(Home.getSSID())) ? View.INVISIBLE : View.VISIBLE);
		}
		// With no stored home SSID, the checkbox is shown and is enabled at full opacity only when
		// the service reports switching available, otherwise it is disabled at half opacity. With
		// a stored SSID it is hidden only when Wi-Fi use is on and the current SSID matches.
		if (TextUtils.isEmpty(Home.getSSID())) {
			// local does not exist, allow switching
			athome_chk.setVisibility(View.VISIBLE);
			if (mService.isSwitchAvailable()) {
				athome_chk.setEnabled(true);
				ViewHelper.setAlphaWrapper(athome_chk, 1.0f);
			} else {
				athome_chk.setEnabled(false);
				ViewHelper.setAlphaWrapper(athome_chk, 0.5f);
			}
		} else if (!TextUtils.isEmpty(ssid) && Home.getUseWifi() && homeNetwork) {
			// its local, no need to show manual switch
			athome_chk.setVisibility(View.INVISIBLE);
		} else {
			// in all other cases, allow switching
			athome_chk.setVisibility(View.VISIBLE);
		}
	}
}
