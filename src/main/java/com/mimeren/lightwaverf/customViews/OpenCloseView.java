/*
 * Shows open, close and stop controls for a device, plus a pair button used while the device is
 * unpaired or the row is being edited. The three controls act as a radio group: a tap highlights
 * only the tapped button and calls device.open, close or stop. The edit and pairing overrides call
 * the base class first, then set visibility, the pair button's placement and its listener. Each
 * ends by deferring to updateLocked, which settles visibility from the lock, paired and editing
 * state.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.model.Device;

public class OpenCloseView extends BaseDeviceView {

	public GlowButton open_btn;

	public GlowButton close_btn;

	public GlowButton stop_btn;

	public ImageButton pair_btn;

	public OpenCloseView(Context context, Device device) {
		super(context);

		// Inflate the layout file.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myLayout = inflater.inflate(R.layout.openclose_view, null);
		addView(myLayout);

		initBase(device);

		open_btn = (GlowButton) findViewById(R.id.open_btn);
		open_btn.initIds(R.drawable.button_open_selected,
				R.drawable.open_btn);
		open_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the tapped button stays highlighted; close and stop repeat this pattern.
				open_btn.clicked(true);
				close_btn.clicked(false);
				stop_btn.clicked(false);
				device.open();
			}
		});
		close_btn = (GlowButton) findViewById(R.id.close_btn);
		close_btn.initIds(R.drawable.button_close_selected,
				R.drawable.close_btn);
		close_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				open_btn.clicked(false);
				close_btn.clicked(true);
				stop_btn.clicked(false);
				device.close();
			}
		});
		stop_btn = (GlowButton) findViewById(R.id.stop_btn);
		stop_btn.initIds(R.drawable.button_stop_selected,
				R.drawable.stop_btn);
		stop_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				open_btn.clicked(false);
				close_btn.clicked(false);
				stop_btn.clicked(true);
				device.stop();
			}
		});
		// This must be looked up before endEdit below, which changes its layout params and
		// listener.
		pair_btn = (ImageButton) findViewById(R.id.pair_btn);

		editing = false;
		// Sets the normal layout, with pair_btn at the right edge, before the paired state is
		// applied.
		endEdit();

		// An unpaired device opens in pairing mode, with only the pair button showing.
		if (device != null) {
			if (device.isPaired()) {
				endPairing();
			} else {
				startPairing();
			}
		}
		updateLocked();
	}
	
	@Override
	public void startEdit(boolean isFirst) {
		super.startEdit(isFirst);
		editing = true;
		open_btn.setVisibility(View.GONE);
		close_btn.setVisibility(View.GONE);
		stop_btn.setVisibility(View.GONE);
		pair_btn.setVisibility(View.VISIBLE);
		// In edit mode the pair button moves from the right edge to below the icon and left of the
		// full-lock button, with zero margins; endEdit reverses these rules.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pair_btn
				.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		lp.addRule(RelativeLayout.BELOW, R.id.icon_btn);
		lp.addRule(RelativeLayout.LEFT_OF, R.id.fulllock_btn);
		float scale = context.getResources().getDisplayMetrics().density;
		int px = (int) (0 * scale);
		lp.setMargins(0, px, px, px);
		pair_btn.setLayoutParams(lp);
		// A new listener is bound each time edit mode starts, and endEdit clears it.
		pair_btn.setOnClickListener(new PairingOnClickListener(device, this));

		stop_btn.setVisibility(View.GONE);
	}

	@Override
	public void endEdit() {
		super.endEdit();
		editing = false;
		open_btn.setVisibility(View.VISIBLE);
		close_btn.setVisibility(View.VISIBLE);
		stop_btn.setVisibility(View.VISIBLE);
		pair_btn.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pair_btn
				.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		lp.addRule(RelativeLayout.BELOW, 0);
		lp.addRule(RelativeLayout.LEFT_OF, 0);
		float scale = context.getResources().getDisplayMetrics().density;
		// At density 2.0 this gives 8 px top and right margins, with 0 on the left and bottom.
		int px = (int) scale * 4;
		int noPx = (int) (0 * scale);
		lp.setMargins(noPx, px, px, noPx);
		pair_btn.setLayoutParams(lp);
		pair_btn.setOnClickListener(null);
		
		updateLocked();
	}

	@Override
	public void startPairing() {
		super.startPairing();
		open_btn.setVisibility(View.GONE);
		close_btn.setVisibility(View.GONE);
		stop_btn.setVisibility(View.GONE);
		pair_btn.setVisibility(View.VISIBLE);
		// The listener gets the device from getDevice(), while the other methods read the device
		// field directly.
		pair_btn.setOnClickListener(new PairingOnClickListener(getDevice(),
				this));

		stop_btn.setVisibility(View.GONE);
	}

	@Override
	public void endPairing() {
		super.endPairing();
		// While editing, the edit layout keeps the pair button, so only updateLocked runs.
		if (!editing) {
			open_btn.setVisibility(View.VISIBLE);
			close_btn.setVisibility(View.VISIBLE);
			stop_btn.setVisibility(View.VISIBLE);
			pair_btn.setVisibility(View.GONE);
			pair_btn.setOnClickListener(null);
		}
		updateLocked();
	}

	/**
	 * Runs after every edit and pairing change and sets the final visibility. Full lock hides
	 * everything. A paired device shows the controls outside edit mode. An unpaired one, or any in
	 * edit mode, shows only the pair button, with a fresh listener.
	 */
	@Override
	protected void updateLocked() {
		super.updateLocked();
		if (device != null) {
			if (device.fullyLocked) {
				open_btn.setVisibility(View.GONE);
				close_btn.setVisibility(View.GONE);
				stop_btn.setVisibility(View.GONE);
				pair_btn.setVisibility(View.GONE);
			} else if (device.isPaired() && !editing) {
				open_btn.setVisibility(View.VISIBLE);
				close_btn.setVisibility(View.VISIBLE);
				stop_btn.setVisibility(View.VISIBLE);
				pair_btn.setVisibility(View.GONE);
				pair_btn.setOnClickListener(null);
			} else {
				open_btn.setVisibility(View.GONE);
				close_btn.setVisibility(View.GONE);
				stop_btn.setVisibility(View.GONE);
				pair_btn.setVisibility(View.VISIBLE);
				pair_btn.setOnClickListener(new PairingOnClickListener(device,
						this));
			}
		}
	}
	
}
