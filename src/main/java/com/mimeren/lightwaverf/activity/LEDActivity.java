/*
 * Shows twenty colour buttons and a cycle button for one device, which it finds from the zone name
 * and device id in the launching intent. In "zone" mode each press sends a command at once through
 * sendCommand. In "event" mode presses only record setting1 and setting2, and the Done menu item
 * copies them into the event device view held in Home before the screen closes. A tick image is
 * moved over whichever colour button was pressed last.
 */
package com.mimeren.lightwaverf.activity;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.customViews.EventDeviceView;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.Zone;
import com.mimeren.lightwaverf.util.Log;

import java.util.ArrayList;

public class LEDActivity extends BaseActivity {
	
	private Device device;
	/**
	 * Layout ids of the colour buttons, indexed by the zero-based colour number that is also
	 * stored as each button's tag.
	 */
	private int[] colour_ids = new int[20];
	private ImageView tick_vw;
	private ArrayList<ImageButton> colour_btns;
	/**
	 * Any value other than "zone" makes presses record settings instead of sending commands.
	 */
	private String mode;
	private EventDeviceView eventDeviceView;
	/**
	 * Values written to the event device view on Done. setting1 is the one-based colour and
	 * setting2 is set to 0 by the cycle button. Both start at 0.
	 */
	private int setting1, setting2;
	
	private static final int MENU_DONE = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.led_activity);
        
        // Get extras
        final Bundle extras = getIntent().getExtras();
        
        Zone zone = Home.getZoneNamed(extras.getString("zoneName"));
        device = zone.getDeviceById(extras.getInt("deviceId"));
        mode = extras.getString("mode");
        // Keeps a reference to the view held in Home so that doneClicked can write the chosen
        // settings back to it.
        if(mode.equals("event"))
        	eventDeviceView = Home.eventDeviceView;
        
        // Map colour buttons
        colour_ids[0] = R.id.led_btn01;
        colour_ids[1] = R.id.led_btn02;
        colour_ids[2] = R.id.led_btn03;
        colour_ids[3] = R.id.led_btn04;
        colour_ids[4] = R.id.led_btn05;
        colour_ids[5] = R.id.led_btn06;
        colour_ids[6] = R.id.led_btn07;
        colour_ids[7] = R.id.led_btn08;
        colour_ids[8] = R.id.led_btn09;
        colour_ids[9] = R.id.led_btn10;
        colour_ids[10] = R.id.led_btn11;
        colour_ids[11] = R.id.led_btn12;
        colour_ids[12] = R.id.led_btn13;
        colour_ids[13] = R.id.led_btn14;
        colour_ids[14] = R.id.led_btn15;
        colour_ids[15] = R.id.led_btn16;
        colour_ids[16] = R.id.led_btn17;
        colour_ids[17] = R.id.led_btn18;
        colour_ids[18] = R.id.led_btn19;
        colour_ids[19] = R.id.led_btn20;

    	colour_btns = new ArrayList<ImageButton>();
    	tick_vw = (ImageView)findViewById(R.id.led_tick);
    	tick_vw.setVisibility(View.GONE);
        
        for(int c=0; c<20; c++) {
        	ImageButton btn = (ImageButton)findViewById(colour_ids[c]);
        	// The button is added even when the layout lacks it, so list positions still match
        	// colour numbers.
        	colour_btns.add(btn);
        	if(btn==null) 
        		continue;
        	// The tag carries the colour number, so the shared listener and clearColourButtons can
        	// tell the buttons apart.
        	btn.setTag(c);
        	btn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Log.d("Colour button "+v.getTag()+" pressed");
    				// Resets every button's background before the new choice is marked.
    				clearColourButtons();
    	        	int id = Integer.parseInt(v.getTag().toString());
    	        	if(tick_vw!=null) {
    	        		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tick_vw.getLayoutParams();
    	        		// These rules pin the tick to the bottom-left of the pressed button.
    	        		// Adding a rule again for the same verb replaces the earlier anchor.
    	        		lp.addRule(RelativeLayout.ALIGN_BOTTOM, colour_ids[id]);
    	        		lp.addRule(RelativeLayout.ALIGN_LEFT, colour_ids[id]);
    	        		tick_vw.setLayoutParams(lp);
    	        		tick_vw.setVisibility(View.VISIBLE);
    	        	}
    	        	if(mode.equals("zone")) 
    	        		sendCommand("%sF*cP%d", device.getHwKey(), id+1);
    	        	else
    	        		setting1 = Integer.parseInt(v.getTag().toString())+1;
    			}
    		});	
        }
        
        if(device!=null)
        	setTitle(device.getName());
        
        Button btn = (Button)findViewById(R.id.cycle_btn);
	    btn.setOnClickListener(new Button.OnClickListener(){
	       	public void onClick(View v) {
	       		Log.d("Cycle pressed");
	       		// In zone mode this sends the cycle command for the device; otherwise it only
	       		// records setting2 as 0.
	       		if(mode.equals("zone")) 
	       			sendCommand("%sF*y", device.getHwKey());
	       		else
	       			setting2 = 0;
	     	}
	    });
	    // Event mode hides the cycle button and swaps the prompt text.
	    if(mode.equals("event")) {
	    	btn.setVisibility(View.GONE);
	    	TextView txt = (TextView)findViewById(R.id.textView1);
	    	txt.setText(getResources().getString(R.string.select_colourb));
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only event mode gets a Done item, since zone mode applies each press immediately.
		if(mode.equals("event")) {
			MenuItem item = menu.add(Menu.NONE, MENU_DONE, Menu.NONE, R.string.done).setIcon(R.drawable.ic_action_navigation_accept_dark);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	    	case MENU_DONE:
	    		doneClicked();
	    		return true;
	    }
        return super.onOptionsItemSelected(item);
    }
	
	private void doneClicked() {
		Log.d("Done pressed");
		// Settings are written only in event mode and only when a view is present, while the
		// screen is closed in every case.
		if(mode.equals("event") && eventDeviceView!=null) {
			eventDeviceView.setSetting1(setting1);
			eventDeviceView.setSetting2(setting2);
		}
		finish();
	}
	
	private void clearColourButtons() {
		for(ImageButton btn : colour_btns) {
			// Picks the drawable lying tag steps after colour_btn00, so those drawables need
			// consecutive resource ids in button order; for example, tag 3 gives colour_btn00 + 3.
			int id = R.drawable.colour_btn00 + Integer.parseInt(btn.getTag().toString());
			btn.setBackgroundDrawable(getResources().getDrawable(id));
		}
	}
}
