/*
 * Builds the dimmer row from dimmer_view and keeps three things in step: the on/off GlowButtons,
 * the seek bar and the percent label. A button click asks the device for its new level and moves
 * the slider, and the seek listener then refreshes the label. Releasing the slider stores its
 * level on the device and selects on or off. The edit, pairing and lock methods share the editing
 * and sliderShown flags, and updateLocked settles the final visibility after the constructor,
 * endEdit and endPairing.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.model.Device;

/**
 * Dimmer row with on/off buttons and a seek bar whose progress is the device's level less one;
 * pairing and lock state decide which controls show.
 */
public class DimmerView extends BaseDeviceView {
	private final String TAG = "DimmerView";

	/**
	 * Hides the inherited device field of the same name. The constructor sets it before initBase,
	 * and the listeners and lock code here read this copy.
	 */
	private Device device;
	protected GlowButton on_btn;
	protected GlowButton off_btn;
	protected RelativeLayout slider_lyt;
	protected SeekBar dimmer_sld;
	protected ImageButton showslider_btn;
	/**
	 * Keeps the user's show or hide choice for the slider so that endEdit and updateLocked show it
	 * only when it is true.
	 */
	private boolean sliderShown = true;
	protected ImageButton pair_btn;
	
	private TextView percent_txt;
	
	public DimmerView(Context context, Device _device) {
		super(context);
		LayoutInflater layoutInflater 
		 	= (LayoutInflater)context.getSystemService
 			(Context.LAYOUT_INFLATER_SERVICE);
		myLayout = layoutInflater.inflate(R.layout.dimmer_view, null);
		this.addView(myLayout);

		device = _device;
		Log.d(TAG,"device:"+device);
		initBase(device);

		on_btn = (GlowButton) findViewById(R.id.on_btn);
		on_btn.initIds(R.drawable.button_on_selected, R.drawable.on_btn);
		on_btn.setOnClickListener(new OnClickListener(){
			
						@Override
						public void onClick(View v) {
							on_btn.clicked(true);
							off_btn.clicked(false);
							// turnOn returns the level to display. Moving the slider to it also
							// fires onProgressChanged, which refreshes the percent text.
							int newSetting = device.turnOn();
							dimmer_sld.setProgress(newSetting - 1);
						}});
					
		off_btn = (GlowButton) findViewById(R.id.off_btn);
		off_btn.initIds(R.drawable.button_off_selected, R.drawable.off_btn);
		off_btn.setOnClickListener(new OnClickListener(){
			
						@Override
						public void onClick(View v) {
							on_btn.clicked(false);
							off_btn.clicked(true);
							int newSetting = device.turnOff();
							dimmer_sld.setProgress(newSetting);
						}});
					
		slider_lyt = (RelativeLayout) findViewById(R.id.slider_lyt);
		slider_lyt.setVisibility(View.VISIBLE);
		dimmer_sld = (SeekBar) findViewById(R.id.dimmer_sld);
		showslider_btn = (ImageButton) findViewById(R.id.showslider_btn);
		showslider_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				sliderShown = !sliderShown;
				if (sliderShown) {
					slider_lyt.setVisibility(View.VISIBLE);
					showslider_btn.setImageResource(R.drawable.dimmerup);
				}
				else {
					slider_lyt.setVisibility(View.GONE);
					showslider_btn.setImageResource(R.drawable.dimmerdown);
				}
			}});
		showslider_btn.setVisibility(View.GONE);
		dimmer_sld.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Adding one turns the position back into a device level. Level 1 (position 0)
				// counts as off, and any higher level counts as on.
				int progress = seekBar.getProgress()+1;
				device.setAssumedState(progress);
				boolean isOn = progress > 1;
				on_btn.clicked(isOn);
				off_btn.clicked(!isOn);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The constructor's setProgress call can fire this before percent_txt is assigned,
				// so the label is looked up on first use.
				if (percent_txt == null)
					percent_txt = (TextView) findViewById(R.id.percent_txt);
				percent_txt.setText(getPercent(progress));
			}
		});
		// The slider position is the stored level less one, so level 1 puts the thumb at 0.
		dimmer_sld.setProgress(device.getAssumedState() - 1);
		pair_btn = (ImageButton) findViewById(R.id.pair_btn);
		editing = false;
		// endEdit here shows the on/off buttons and the slider without checking the device. The
		// pairing check and updateLocked that follow hide whatever the device state rules out.
		endEdit();
		if (device != null) {
			if (device.isPaired()) {
				endPairing();
			} else {
				startPairing();
			}
		}
		percent_txt = (TextView) findViewById(R.id.percent_txt);
		percent_txt.setText(getPercent());
		updateLocked();
	}
	
	/**
	 * Maps a 0–31 position to a percentage in steps of 5. 31 gives 100%; 16 gives 16/31*20 = 10.3,
	 * truncated to 10, so 50%; 1 gives 0%.
	 */
	private String getPercent(int val) {
		return (int)(((float)val/31.0f)*20.0f)*5+"%";
	}
	
	/**
	 * Uses the same mapping as getPercent(int) on the device level less one, so level 32 gives
	 * position 31 and shows 100%. A null device gives an empty label.
	 */
	private String getPercent() {
		if (device == null)
			return "";
		return (int)(((float)(device.getAssumedState()-1)/31.0f)*20.0f)*5+"%";
	}
	
	@Override
	public void startEdit(boolean isFirst) {
		super.startEdit(isFirst);
		editing = true;
		
		on_btn.setVisibility(View.GONE);
		off_btn.setVisibility(View.GONE);
		pair_btn.setVisibility(View.VISIBLE);
		// Edit mode hides every control except the pair button, which moves below the icon and
		// left of the lock button.
		slider_lyt.setVisibility(View.GONE);
		showslider_btn.setVisibility(View.GONE);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pair_btn.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
		lp.addRule(RelativeLayout.BELOW,R.id.icon_btn);
		lp.addRule(RelativeLayout.LEFT_OF,R.id.fulllock_btn);
		lp.setMargins(0, 0, 0, 0);
		pair_btn.setLayoutParams(lp);

		pair_btn.setOnClickListener(new PairingOnClickListener(device, this));
	}
	@Override
	public void endEdit()	{
		super.endEdit();
		editing = false;
		if (sliderShown) {
			slider_lyt.setVisibility(View.VISIBLE);
		}
		on_btn.setVisibility(View.VISIBLE);
		off_btn.setVisibility(View.VISIBLE);
		pair_btn.setVisibility(View.GONE);
		showslider_btn.setVisibility(View.GONE);

		if (sliderShown) {
			slider_lyt.setVisibility(View.VISIBLE);
		}
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pair_btn.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.BELOW,0);
		lp.addRule(RelativeLayout.LEFT_OF,0);
		// The density is truncated before the multiply, so 2.75 gives 2 * 4 = 8 px margins.
		float scale = context.getResources().getDisplayMetrics().density;
		lp.setMargins(0, (int)scale * 4, (int)scale * 4, 0);
		pair_btn.setLayoutParams(lp);
		
		pair_btn.setOnClickListener(null);
		updateLocked();
	}
	
	@Override
	public void startPairing() {
		super.startPairing();
		
		on_btn.setVisibility(View.GONE);
		off_btn.setVisibility(View.GONE);
		showslider_btn.setVisibility(View.GONE);
		pair_btn.setVisibility(View.VISIBLE);
		pair_btn.setOnClickListener(new PairingOnClickListener(this.getDevice(), this));
		// This hides the slider whatever sliderShown holds; endPairing's updateLocked shows it
		// again only while sliderShown is true.
		slider_lyt.setVisibility(View.GONE);
	}
	
	@Override
	public void endPairing() {
		super.endPairing();
		if (!editing) {
			on_btn.setVisibility(View.VISIBLE);
			off_btn.setVisibility(View.VISIBLE);
			showslider_btn.setVisibility(View.GONE);
		
			pair_btn.setVisibility(View.GONE);
			pair_btn.setOnClickListener(null);
		}
		updateLocked();
	}
	
	/**
	 * Applies DeviceView's visibility rules to the slider as well. A fully locked row, or one that
	 * is unpaired or being edited, hides it. A paired row outside edit mode shows it only when
	 * sliderShown is true and otherwise leaves it as it is.
	 */
	@Override
	protected void updateLocked() {
		super.updateLocked();

		if (device != null) {
			if (device.fullyLocked) {
				on_btn.setVisibility(View.GONE);
				off_btn.setVisibility(View.GONE);
				showslider_btn.setVisibility(View.GONE);
				slider_lyt.setVisibility(View.GONE);
				pair_btn.setVisibility(View.GONE);
			} else {
				if (device.isPaired() && !editing) {
					on_btn.setVisibility(View.VISIBLE);
					off_btn.setVisibility(View.VISIBLE);
					showslider_btn.setVisibility(View.GONE);
					pair_btn.setVisibility(View.GONE);
					pair_btn.setOnClickListener(null);
					if (sliderShown) {
						slider_lyt.setVisibility(View.VISIBLE);
					}
				} else { 
					on_btn.setVisibility(View.GONE);
					off_btn.setVisibility(View.GONE);
					showslider_btn.setVisibility(View.GONE);
					slider_lyt.setVisibility(View.GONE);
					pair_btn.setVisibility(View.VISIBLE);
					pair_btn.setOnClickListener(new PairingOnClickListener(device, this));
				}
			}
		}
	}
	
}
