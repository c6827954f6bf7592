/*
 * Builds the row for a mood. It has a trigger button that starts the mood over UDP and a save/pair
 * button that stores the current scene in the mood slot and marks it paired. Each edit, pairing
 * and lock override calls the base class first, then picks which of the two buttons is visible and
 * on top. The local editing flag keeps pairing changes off the edit layout, and updateLocked runs
 * last so that full lock can hide everything. The all-off mood uses other drawables, sends an
 * all-off command and skips the store command.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.Mood;
import com.mimeren.lightwaverf.model.Zone;
import com.mimeren.lightwaverf.udp.UdpSend;

public class MoodView extends BaseDeviceView {

	private final String TAG = "MoodView";

	public GlowButton setmood_btn;

	public ImageButton savemood_btn;

	public ImageButton pair_btn;

	protected Mood mood;

	protected boolean editing = false;

	protected Context context;

	public MoodView(Context context, Device device) {
		super(context);

		this.context = context;

		mood = device.getMood();

		// Inflate the layout file.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myLayout = inflater.inflate(R.layout.mood_view, null);
		addView(myLayout);

		initBase(device);

		setmood_btn = (GlowButton) findViewById(R.id.setmood_btn);
		if (mood.isAllOff()) {
			setmood_btn.initIds(R.drawable.all_off_ll, R.drawable.alloff_btn);
		} else {
			setmood_btn.initIds(R.drawable.set_mood_ll, R.drawable.startmood_btn);

		}
		setmood_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mood == null) {
					return;
				}

				setmood_btn.clicked(true);
				Zone zone = mood.getZone();
				String msg;
				if (zone == null) {
					msg = "|Mood|" + mood.getName();
				} else {
					msg = "|" + zone.getName() + "|Mood " + mood.getName();
				}
				// Ids are sent one-based: zone id 0, mood id 2, zone "Lounge" and mood "Evening"
				// give "R1FmP3|Lounge|Mood Evening", while the all-off mood sends "R1Fa" plus the
				// same kind of suffix.
				if (mood.isAllOff()) {
					UdpSend.send("R" + (mood.getZoneId() + 1) + "Fa" + msg);
				} else {
					UdpSend.send("R" + (mood.getZoneId() + 1) + "FmP"
							+ (mood.getId() + 1) + msg);
				}
			}
		});
		// The save and pair buttons share this listener. It sends the store command for the slot
		// (not for all-off), marks the mood paired, returns the row to normal mode and calls
		// Home.save().
		OnClickListener pairListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "Store mood " + mood);
				if (mood != null) {
					Zone zone = mood.getZone();
					String msg;
					if (zone == null) {
						msg = "|" + mood.getName() + " stored";
					} else {
						msg = "|" + zone.getName() + "|Mood stored";
					}
					if (!mood.isAllOff()) {
						UdpSend.send("R" + (mood.getZoneId() + 1) + "FsP"
								+ (mood.getId() + 1) + msg);
					}
					mood.setPaired(true);
					endPairing();
					Home.save();
				}
			}
		};

		savemood_btn = (ImageButton) findViewById(R.id.savemood_btn);
		savemood_btn.setOnClickListener(pairListener);
		pair_btn = (ImageButton) findViewById(R.id.pair_btn);
		pair_btn.setOnClickListener(pairListener);
		pair_btn.setVisibility(View.GONE);
		// endEdit touches all three buttons, so it can run only after they are looked up above; it
		// also makes the first save-or-trigger choice.
		endEdit();

		// Paired and all-off moods start in normal mode; any other mood opens in pairing mode with
		// the save button shown.
		if (mood != null) {
			if (mood.isPaired() || mood.isAllOff()) {
				endPairing();
			} else {
				startPairing(); 
			}
		}
		setmood_btn.bringToFront();
		// For the all off mood, clear the BELOW rule of the up and lock buttons.
		if (mood != null && mood.isAllOff()) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) up_btn.getLayoutParams();
			// An anchor of 0 drops the BELOW rule from these base-class buttons.
			lp.addRule(RelativeLayout.BELOW, 0);
			up_btn.setLayoutParams(lp);
			lp = (RelativeLayout.LayoutParams) lock_btn.getLayoutParams();
			lp.addRule(RelativeLayout.BELOW, 0);
			lock_btn.setLayoutParams(lp);
		}

		updateLocked();
	}

	@Override
	public void startEdit(boolean isFirst) {
		super.startEdit(isFirst);
		setmood_btn.setVisibility(View.GONE);
		savemood_btn.setVisibility(View.GONE);

		// In edit mode the all-off mood shows a fixed label in place of the name field, hides its
		// icon and offers no pair button.
		if (mood != null && mood.isAllOff()) {
			name_txt.setVisibility(View.GONE);
			name_lbl.setVisibility(View.VISIBLE);
			icon_btn.setVisibility(View.INVISIBLE);
			pair_btn.setVisibility(View.GONE);
		} else {
			pair_btn.setVisibility(View.VISIBLE);
		}
		lock_btn.setVisibility(View.GONE);
		editing = true;
	}

	@Override
	public void endEdit() {
		super.endEdit();
		pair_btn.setVisibility(View.GONE);
		// An unpaired or missing mood shows the save button, and a paired one shows the trigger
		// button.
		if (mood == null || !mood.isPaired()) {
			savemood_btn.setVisibility(View.VISIBLE);
			savemood_btn.bringToFront();
		} else {
			setmood_btn.setVisibility(View.VISIBLE);
			setmood_btn.bringToFront();
		}
		if (mood != null && mood.isAllOff()) {
			icon_btn.setVisibility(View.VISIBLE);
		}
		editing = false;
		updateLocked();
	}

	@Override
	public void startPairing() {
		super.startPairing();
		// Only an unpaired mood swaps the trigger button for the save button.
		if (mood == null || mood.isPaired()) {
			return;
		}
		setmood_btn.setVisibility(View.GONE);
		savemood_btn.setVisibility(View.VISIBLE);
		savemood_btn.bringToFront();
	}

	@Override
	public void endPairing() {
		super.endPairing();
		// While editing, the edit layout owns these buttons, so only updateLocked runs.
		if (!editing) {
			setmood_btn.setVisibility(View.VISIBLE);
			savemood_btn.setVisibility(View.GONE);
			setmood_btn.bringToFront();
		}
		updateLocked();

	}

	public Mood getMood() {
		return mood;
	}

	@Override
	protected void updateLocked() {
		super.updateLocked();
		// Moods never show the lock-off button; full lock then hides the trigger and save buttons
		// too.
		lockOff_btn.setVisibility(View.GONE);
		if (device == null) {
			return;
		}
		if (device.fullyLocked) {
			setmood_btn.setVisibility(View.GONE);
			lockOff_btn.setVisibility(View.GONE);
			savemood_btn.setVisibility(View.GONE);
			return;
		}
		// Ensure the correct button is shown; edit mode keeps its own layout.
		if (mood != null && !editing) {
			if (mood.isPaired()) {
				if (setmood_btn == null) {
					setmood_btn = (GlowButton) findViewById(R.id.setmood_btn);
				}
				setmood_btn.setVisibility(View.VISIBLE);
				setmood_btn.bringToFront();

			} else {
				if (savemood_btn == null) {
					savemood_btn = (ImageButton) findViewById(R.id.savemood_btn);
				}
				savemood_btn.setVisibility(View.VISIBLE);
				savemood_btn.bringToFront();
			}
		}

	}

}
