/*
 * A coloured row that shows a command and then its reply: it starts amber with the command text,
 * and update appends ": " and the reply, turning the row red for an empty or ERR reply and green
 * for an OK reply.
 */
package com.mimeren.lightwaverf.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;

public class DebugView extends LinearLayout
{
	private TextView mResponse;
	private int	     mId;

	public DebugView(Context context) {
        super(context);
    }    

    public DebugView(Context context, AttributeSet attrs) {
         super(context, attrs);
    }

    @SuppressLint("NewApi")
	public DebugView(Context context, AttributeSet attrs, int defStyle) {
         super(context, attrs, defStyle);
    }

	public DebugView(Context context, int id, String command) 
	{
        super(context);
		LayoutInflater layoutInflater 
	     = (LayoutInflater)context.getSystemService
	      (Context.LAYOUT_INFLATER_SERVICE);
		View myLayout = layoutInflater.inflate(R.layout.debug_view, null);
	    this.addView(myLayout);
  
		mResponse = (TextView)myLayout.findViewById(android.R.id.text1);
		mResponse.setText(command);

	    this.setBackgroundColor(getResources().getColor(R.color.debug_amber));
		mId = id;
	}
	
	/**
	 * Returns the id passed to the four-argument constructor, not a framework-assigned view id;
	 * the other constructors leave it 0.
	 */
	@Override
	public int getId() {
		return mId;
	}

	public void update(String response) 
	{
       	mResponse.setText((mResponse.getText().toString()) + ": " + response);
       	// A null reply is appended as "null" and, like an empty one, turns the row red; any other
       	// reply keeps the current background.
       	if (TextUtils.isEmpty(response) || response.startsWith("ERR"))
       		this.setBackgroundColor(getResources().getColor(R.color.debug_red));
		else if (response.startsWith("OK"))
			this.setBackgroundColor(getResources().getColor(R.color.debug_green));
	}
}
