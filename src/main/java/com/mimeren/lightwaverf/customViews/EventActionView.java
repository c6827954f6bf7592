/*
 * Shows one step of an event's action list, either a device action or a delay, inside
 * EventActionsActivity. The context must be that activity, because it is cast to it and the up,
 * delete and set-delay buttons call back into it with this view. A delay is kept as its raw
 * string, which may start with R or r. Display text swaps that first character for the "up to"
 * string, and getDelayValues parses the rest as colon-separated numbers. setMode and setFirst
 * switch the button and text visibility between editing and viewing.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.EventActionsActivity;
import com.mimeren.lightwaverf.model.Action;
import com.mimeren.lightwaverf.model.Event;
import com.mimeren.lightwaverf.model.Mood;

public class EventActionView extends RelativeLayout {

	private final String TAG="EventActionView";
	EventActionsActivity parent;
	TextView zone_txt,details_txt;
	boolean editing,isDelay;
	/**
	 * Self-reference so the anonymous click listeners can pass this view to the parent activity.
	 */
	EventActionView actionView;
	ImageButton up_btn,delete_btn,setdelay_btn;
	Action action;
	String delay;
	
	public EventActionView(Context context,Action action,boolean isDelay,boolean editing) {
		super(context);
	    //create your layout here
		
		parent=(EventActionsActivity)context;
		
		LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myLayout = inflater.inflate(R.layout.event_action_view, null);
		this.addView(myLayout);
		this.action=action;
		this.editing=editing;
		this.isDelay=isDelay;
		this.actionView=this;
		// The raw delay comes from the action, so a delay view built with a null action has no
		// delay until setDelay is called.
		if (action!=null) this.delay=action.getDelay();
		
	    
		TextView name_txt=(TextView) myLayout.findViewById(R.id.name_txt);
		
		details_txt=(TextView) myLayout.findViewById(R.id.details_txt);
		zone_txt=(TextView) myLayout.findViewById(R.id.zone_txt);
		setdelay_btn=(ImageButton) myLayout.findViewById(R.id.setdelay_btn);
		setdelay_btn.setVisibility(View.GONE);
		// Delay rows show the delay in both text views, but zone_txt stays hidden until setMode
		// turns on editing.
		if (isDelay) {
			name_txt.setText(R.string.delay);
			  if (action!=null){
				
			  String delayText=getDelayString();
				
				details_txt.setText(delayText);
				zone_txt.setText(delayText);
			  }
				zone_txt.setVisibility(View.GONE);
		} else {
			 if (action!=null){
		    name_txt.setText(action.getName());
			details_txt.setText(action.getShortString());
			zone_txt.setText(action.getZoneName());
			 }
		}
			
		ImageView icon_img=(ImageView) findViewById(R.id.icon_img);
		if (isDelay)icon_img.setImageResource(R.drawable.icon_delay);
		else if (action.isMood()) {
			try {
				Mood mood=action.getDevice().getMood();
				// Mood ids 0 to 3 get their own icons and any other id gets the generic mood icon.
				// A missing device or mood is logged and leaves the layout's default icon.
				switch (mood.getId()){
			   	   case 0: icon_img.setImageResource(R.drawable.icon_mood1);
			   	   break;
			   	   
			   	   case 1: icon_img.setImageResource(R.drawable.icon_mood2);
			   	   break;
			   	   
			   	   case 2: icon_img.setImageResource(R.drawable.icon_mood3);
			   	   break;
			   	   
			   	   case 3: icon_img.setImageResource(R.drawable.icon_mood4);
			   	   break;
			   	   
			   	   default:icon_img.setImageResource(R.drawable.icon_mood);
			   	   break;}
			} catch (NullPointerException e) {
				Log.e(TAG,Log.getStackTraceString(e));
			}
		} else if (action.isDimmer()) icon_img.setImageResource(R.drawable.icon_light);
		else if (action.isOpenClose()) icon_img.setImageResource(R.drawable.icon_curtain);
		else if (action.isColourLEDs()) icon_img.setImageResource(R.drawable.icon_led);
		else icon_img.setImageResource(R.drawable.icon_power);
		
		up_btn=(ImageButton) findViewById(R.id.up_btn);
		delete_btn=(ImageButton) findViewById(R.id.delete_btn);
		
		up_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Move action up");
				if (parent!=null)parent.moveActionViewUp(actionView);
			}
		});
		
		delete_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Delete action");
				if (parent!=null)parent.removeActionView(actionView);
			}
		});
        
		
		setdelay_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Set delay");
				if (parent!=null)parent.showDelayView(actionView);
			}
		});
		// The row starts as if it were not first, so in edit mode the up button shows until
		// setFirst or setMode says otherwise.
		setMode(editing,false);
		
		// A colour swatch is shown only for LED actions whose setting1 is at least 1, since
		// setColour indexes drawables from 1.
		if (action!=null && action.isColourLEDs() && action.getSetting1()>0 && !isDelay) {
			setColour();
		}
	}
	/**
	 * Drops the first character when an R or r appears anywhere. For example, "R00:10:00" becomes
	 * the "up to" text followed by " 00:10:00".
	 */
	private String getDelayString(){
		String delayText="";
		if (isDelay && action!=null) {
			delayText=delay;
			boolean upTo=(delayText.indexOf("R")!=-1||delayText.indexOf("r")!=-1);
			if (upTo) delayText=this.getResources().getString(R.string.up_to)+" "+delayText.substring(1);
		}
		return delayText;
	}
	private void setColour(){
		
		ImageView colour_img=(ImageView) findViewById(R.id.colour_img);
		colour_img.setVisibility(View.VISIBLE);
		// colour drawables are consecutive resources, selected by setting1 starting at 1
		int id=action.getSetting1()+R.drawable.colour_btn00-1;
		colour_img.setImageDrawable(parent.getResources().getDrawable(id));
	}
	/**
	 * Editing shows the up button (invisible rather than gone for the first row, so the layout
	 * keeps its space) and the delete button, and hides the details text. Delay rows also show the
	 * set-delay button and zone_txt. Viewing reverses these.
	 */
	public void setMode(boolean _editing,boolean isFirst){
		if (_editing) {
			if (isFirst) up_btn.setVisibility(View.INVISIBLE);
			else up_btn.setVisibility(View.VISIBLE);
			delete_btn.setVisibility(View.VISIBLE);	
			if (isDelay) {setdelay_btn.setVisibility(View.VISIBLE); zone_txt.setVisibility(View.VISIBLE);}
			details_txt.setVisibility(View.GONE);
		} else {
			up_btn.setVisibility(View.GONE);
			delete_btn.setVisibility(View.GONE);
			if (isDelay) {setdelay_btn.setVisibility(View.GONE); zone_txt.setVisibility(View.GONE);}
			details_txt.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Stores the raw string, including any R prefix, so getDelayValues and addDelay see the
	 * unformatted value. Only the shown text gets the "up to" wording. Non-delay views only log.
	 */
	public void setDelay(String _delay) {
		if (isDelay) {
		 boolean upTo=(_delay.indexOf("R")!=-1||_delay.indexOf("r")!=-1);
		 this.delay=_delay;
		 if (upTo) _delay=this.getResources().getString(R.string.up_to)+" "+_delay.substring(1);
		 zone_txt.setText(_delay);
	     details_txt.setText(_delay);
		} else Log.d(TAG,"Trying to set a delay for a none delay view");
	}
	public void setFirst(boolean isFirst){
		if (isFirst) up_btn.setVisibility(View.INVISIBLE);
		else up_btn.setVisibility(View.VISIBLE);
	}
	public boolean isDelay() {
		return isDelay;
	}
	
	/**
	 * Non-delay views return an empty string rather than null.
	 */
	public String getDelay(){
		String delay="";
		if (isDelay) delay=this.delay;
		return delay;
	}
	/**
	 * Strips a leading R or r, then parses the first three colon-separated fields. For example,
	 * "R00:05:30" gives {0,5,30}. Non-delay views get null.
	 */
	public int[] getDelayValues(){
		int[] values=null;
		if (isDelay) {
			String delayStr=this.delay;
			if (this.delay.charAt(0)=='r'||delay.charAt(0)=='R'){
				delayStr=this.delay.substring(1);
			}
			String[] vals=delayStr.split(":");
			values=new int[]{Integer.parseInt(vals[0]),Integer.parseInt(vals[1]),Integer.parseInt(vals[2])};
		}
		return values;
	}
	/**
	 * Combines the added and current raw delays with Event.sumDelays, then goes through setDelay
	 * so both the stored value and the shown text update.
	 */
	public void addDelay(String addedDelay){
		if (isDelay) {
			String currentDelay=getDelay();
			String newDelay=Event.sumDelays(addedDelay, currentDelay);
			setDelay(newDelay);
		}
	}
	public Action getAction(){
		return this.action;
	}
}
