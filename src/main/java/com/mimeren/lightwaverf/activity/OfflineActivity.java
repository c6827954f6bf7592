/*
 * Shows an offline screen that closes itself four seconds after creation, and reports itself to
 * the activity counter in Home while it is resumed.
 */
package com.mimeren.lightwaverf.activity;

import android.os.Bundle;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.model.Home;

import java.util.Timer;
import java.util.TimerTask;

public class OfflineActivity extends BaseActivity {
	private final String TAG = "OfflineActivity";

	/**
	 * Shows the offline screen and closes it again after four seconds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_activity);
		// The Timer fires once on its own background thread, so finish is called from that thread
		// rather than the UI thread.
		Timer tmr = new Timer();
		tmr.schedule(new TimerTask() {
			@Override
			public void run() {
				finish();
			}

		}, 4000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume increments and every pause decrements the count under the same tag, so the
		// two calls must stay paired.
		Home.incActivityCount(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Home.decActivityCount(TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
