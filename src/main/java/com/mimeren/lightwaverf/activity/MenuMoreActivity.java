/*
 * Shows a list of extra screens and starts the chosen one for a result: help, heating or energy
 * monitor, settings and, in debug mode, a debug screen. The list is rebuilt in onResume each time,
 * so a change to the heating-as-tab setting or to debug mode shows on return.
 */
package com.mimeren.lightwaverf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mimeren.lightwaverf.Config;
import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;

import java.util.ArrayList;

public class MenuMoreActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
	}

	private void setupView() {
		ListView listView = (ListView) findViewById(R.id.more_lst);
		if (listView != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The adapter's row id is its position, so launchIntent receives 0 for the
					// first row, 1 for the second and so on. The order in which items are added
					// must match its switch.
					launchIntent((int) id);
				}
			});

			ArrayList<String> moreIntents = new ArrayList<String>();
			moreIntents.add(getString(R.string.help));

			// When heating already has its own tab, the second row offers the energy monitor
			// instead. getEnergyMonitorOrHeatingIntent makes the same check, so the label and the
			// target stay in step.
			if (Config.getHeatingAsTab(this)) {
				moreIntents.add(getString(R.string.energy_monitor));

			} else {
				moreIntents.add(getString(R.string.heating));
			}

			moreIntents.add(getString(R.string.settings));
			// debug
			if (LightWaveApp.isDebug()) {
				// Added last so it takes position 3, matching the debug case in launchIntent.
				// Without debug mode only positions 0 to 2 exist.
				moreIntents.add(getString(R.string.debug));
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
					android.R.id.text1,
					moreIntents);

			listView.setAdapter(adapter);
		}
	}

	private Intent getEnergyMonitorOrHeatingIntent() {
		return Config.getHeatingAsTab(this)
				? new Intent().setClass(this, EnergyActivity.class)
				: new Intent().setClass(this, HeatingActivity.class);
	}

	protected void launchIntent(int selectedItemId) {
		Intent intent = null;

		switch (selectedItemId) {
			case 0:
				intent = new Intent(this, HelpActivity.class);
				intent.putExtra("url", "http://help.vendor.example/apphelp/android/lwrf/");
				break;

			case 1:
				intent = getEnergyMonitorOrHeatingIntent();
				break;

			case 2:
				intent = new Intent(this, SettingsActivity.class);
				break;

			case 3:
				intent = new Intent(this, DebugActivity.class);
				break;
		}
		// Start the intent
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupView();
	}
}
