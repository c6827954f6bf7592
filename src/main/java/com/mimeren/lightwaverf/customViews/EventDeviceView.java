package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.LEDActivity;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Event;
import com.mimeren.lightwaverf.model.Home;

/**
 * Checkable row of the event and timer pickers, for a device with its chosen setting or for an
 * event. The context must implement EventDeviceViewInterface, which is told when the user checks
 * the row.
 */
public class EventDeviceView extends LinearLayout {

	/**
	 * True once a colour was chosen for a colour-LED row; the action then uses setting1/setting2.
	 */
	public boolean useSetting1 = false;
	private Device device;
	private Event event;
	private CheckBox check_chk;
	private RadioButton on_rb;
	private RadioButton off_rb;
	private RadioButton stop_rb;
	private int dimmerLevel;
	private int setting1;
	private int setting2;

	/**
	 * on, dimmerLevel and stop preselect the setting: on or off (open or close), the dimmer level
	 * 1-32 and, for open/close devices, stop.
	 */
	public EventDeviceView(Context ctx, final Device device, boolean on, boolean check, int dimmerLevel, boolean stop) {
		super(ctx);
		this.device = device;
		this.dimmerLevel = dimmerLevel;
		init(device.getName(), device.getDrawable(), check);

		if (device.isMood()) {
			// A mood is only started, so it has no setting.
			findViewById(R.id.event_device_setting_grp).setVisibility(GONE);
		} else if (device.isOpenClose()) {
			on_rb.setText(R.string.open);
			off_rb.setText(R.string.close);
			stop_rb.setVisibility(VISIBLE);
		}
		if (stop)
			stop_rb.setChecked(true);
		else if (on)
			on_rb.setChecked(true);
		else
			off_rb.setChecked(true);

		if (device.isDimmer()) {
			SeekBar level_sld = (SeekBar) findViewById(R.id.event_device_level_sld);
			level_sld.setVisibility(VISIBLE);
			level_sld.setProgress(dimmerLevel - 1);
			level_sld.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only a move by the user replaces the level given, which may be outside the
					// bar's range.
					if (fromUser)
						EventDeviceView.this.dimmerLevel = progress + 1;
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		} else if (device.isColourLEDs()) {
			View colour_btn = findViewById(R.id.event_device_colour_btn);
			colour_btn.setVisibility(VISIBLE);
			colour_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// LEDActivity hands the chosen colour back through setSetting1/setSetting2.
					Home.eventDeviceView = EventDeviceView.this;
					Intent intent = new Intent(getContext(), LEDActivity.class);
					intent.putExtra("zoneName", device.getZoneName());
					intent.putExtra("deviceId", device.getId());
					intent.putExtra("mode", "event");
					getContext().startActivity(intent);
				}
			});
		}
	}

	public EventDeviceView(Context ctx, Event event) {
		super(ctx);
		this.event = event;
		init(event.getName(), R.drawable.icon_events, false);
		findViewById(R.id.event_device_setting_grp).setVisibility(GONE);
	}

	private void init(String name, int icon, boolean check) {
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.event_device_view, this, true);
		((TextView) findViewById(R.id.event_device_name)).setText(name);
		((ImageView) findViewById(R.id.event_device_icon)).setImageResource(icon);
		on_rb = (RadioButton) findViewById(R.id.event_device_on_rb);
		off_rb = (RadioButton) findViewById(R.id.event_device_off_rb);
		stop_rb = (RadioButton) findViewById(R.id.event_device_stop_rb);
		check_chk = (CheckBox) findViewById(R.id.event_device_chk);
		check_chk.setChecked(check);
		// A click listener hears only the user, so setChecked from updateChecks does not call back.
		check_chk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (check_chk.isChecked())
					((EventDeviceViewInterface) getContext()).updateChecks(EventDeviceView.this);
			}
		});
	}

	public boolean getCheck() {
		return check_chk.isChecked();
	}

	public void setChecked(boolean checked) {
		check_chk.setChecked(checked);
	}

	/**
	 * 1 on, 0 off; a dimmer that is on gives its level; open/close gives 1 open, 0 close, 2 stop.
	 */
	public int getSetting() {
		if (stop_rb.isChecked())
			return 2;
		if (!on_rb.isChecked())
			return 0;
		return device.isDimmer() ? dimmerLevel : 1;
	}

	public Device getDevice() {
		return device;
	}

	public Event getEvent() {
		return event;
	}

	public boolean isEvent() {
		return event != null;
	}

	public int getSetting1() {
		return setting1;
	}

	/**
	 * The colour 1-20 chosen in LEDActivity; 0 when none was chosen.
	 */
	public void setSetting1(int setting1) {
		this.setting1 = setting1;
		useSetting1 = setting1 != 0;
	}

	public int getSetting2() {
		return setting2;
	}

	public void setSetting2(int setting2) {
		this.setting2 = setting2;
	}
}
