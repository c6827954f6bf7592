/*
 * A plain on/off device row built on BaseDeviceView: it inflates device_view, wires the on and off
 * buttons to record an assumed state of 1 or 0, and swaps them for a pair button while editing or
 * unpaired. startEdit, endEdit, startPairing and endPairing each call the base version first and
 * then adjust visibility. The constructor, endEdit and endPairing finish with updateLocked, whose
 * rules have the last word. The shared editing flag stops pairing from bringing the on/off buttons
 * back during edit mode.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.model.Device;

public class DeviceView extends BaseDeviceView {
	public GlowButton on_btn;
	public GlowButton off_btn;
	public ImageButton pair_btn;
	
	public DeviceView(Context context, final Device device) {
		super(context);
		LayoutInflater layoutInflater 
			= (LayoutInflater)context.getSystemService
			(Context.LAYOUT_INFLATER_SERVICE);
		myLayout = layoutInflater.inflate(R.layout.device_view, null);
		this.addView(myLayout);

		// The click listeners below capture the constructor's device parameter, while the edit,
		// pairing and lock methods read the inherited device field.
		initBase(device);

		on_btn = (GlowButton) findViewById(R.id.on_btn);
		on_btn.initIds(R.drawable.button_on_selected, R.drawable.on_btn);
		on_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The two GlowButtons work as a pair: selecting one deselects the other, and the
				// device records an assumed state of 1 for on or 0 for off.
				on_btn.clicked(true);
				off_btn.clicked(false);
				device.setAssumedState(1);
			}});
		
		off_btn = (GlowButton) findViewById(R.id.off_btn);
		off_btn.initIds(R.drawable.button_off_selected, R.drawable.off_btn);
		off_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				on_btn.clicked(false);
				off_btn.clicked(true);
				device.setAssumedState(0);
			}});
		
		pair_btn = (ImageButton) findViewById(R.id.pair_btn);
		// endEdit runs before the pairing check so that pair_btn starts hidden and uses its
		// top-right layout.
		endEdit();
		editing = false;
		// A null device skips the pairing setup, and updateLocked then changes nothing, so the
		// on/off buttons keep the visibility set in the layout.
		if (device != null) {
			if (device.isPaired())
				endPairing();
			else
				startPairing();
		}
		updateLocked();
	}
	
	
	
	@Override
	public void startEdit(boolean isFirst) {
		super.startEdit(isFirst);
		editing = true;
		
		on_btn.setVisibility(View.GONE);
		off_btn.setVisibility(View.GONE);

		pair_btn.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pair_btn.getLayoutParams();
		// Passing 0 as the anchor removes a rule. This moves pair_btn from the top-right corner to
		// below the icon and left of the lock button; endEdit reverses the move.
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
		lp.addRule(RelativeLayout.BELOW,R.id.icon_btn);
		lp.addRule(RelativeLayout.LEFT_OF,R.id.fulllock_btn);
		lp.setMargins(0, 0, 0, 0);
		pair_btn.setLayoutParams(lp);

		pair_btn.setOnClickListener(new PairingOnClickListener(device, this));
	}
	@Override
	public void endEdit() {
		super.endEdit();
		editing = false;
		pair_btn.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pair_btn.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.BELOW,0);
		lp.addRule(RelativeLayout.LEFT_OF,0);
		float scale = context.getResources().getDisplayMetrics().density;
		// The cast applies to the density before the multiply, so a density of 1.5 gives 1 * 4 = 4
		// px, not 6.
		lp.setMargins(0, (int)scale * 4, (int)scale * 4, 0);
		pair_btn.setLayoutParams(lp);
		
		pair_btn.setOnClickListener(null);

		// For an unpaired device, updateLocked undoes the cleared listener by showing pair_btn
		// again with a new PairingOnClickListener.
		updateLocked();
		
	}
	@Override
	public void startPairing() {
		super.startPairing();
		
		on_btn.setVisibility(View.GONE);
		off_btn.setVisibility(View.GONE);
		
		pair_btn.setVisibility(View.VISIBLE);
		pair_btn.setOnClickListener(new PairingOnClickListener(device, this));
	}
	@Override
	public void endPairing() {
		super.endPairing();
		// While editing, the edit-mode layout stays as it is and only updateLocked runs.
		if (!editing) {
			on_btn.setVisibility(View.VISIBLE);
			off_btn.setVisibility(View.VISIBLE);
		
			pair_btn.setVisibility(View.GONE);
			pair_btn.setOnClickListener(null);
		}
		updateLocked();
	}
	
	/**
	 * Runs after the base class and overrides earlier visibility changes. Fully locked hides all
	 * three buttons. Paired shows on/off outside edit mode. Unpaired, or any in edit mode, shows
	 * only the pair button with a listener. A null device changes nothing.
	 */
	@Override
	protected void updateLocked() {
		super.updateLocked();
		if (device != null) {
			if (device.fullyLocked) {
				on_btn.setVisibility(View.GONE);
				off_btn.setVisibility(View.GONE);
				pair_btn.setVisibility(View.GONE);
			} else {
				if (device.isPaired() && !editing) {
					on_btn.setVisibility(View.VISIBLE);
					off_btn.setVisibility(View.VISIBLE);
					pair_btn.setVisibility(View.GONE);
					pair_btn.setOnClickListener(null);
				} else { 
					on_btn.setVisibility(View.GONE);
					off_btn.setVisibility(View.GONE);
					pair_btn.setVisibility(View.VISIBLE);
					pair_btn.setOnClickListener(new PairingOnClickListener(device, this));
				}
			}
		}
	}

}
