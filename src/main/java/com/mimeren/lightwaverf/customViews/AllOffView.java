/*
 * A single full-width button that calls allOff on its zone, placed as a row among the zone's
 * editable views. In edit mode the button is disabled, and the pairing and device hooks of
 * EditableView do nothing here.
 */
package com.mimeren.lightwaverf.customViews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mimeren.lightwaverf.Constants;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.ZoneActivity;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Zone;

public class AllOffView extends LinearLayout implements EditableView
{
	private Button moodButton;

	public AllOffView(ZoneActivity _context, Zone _zone, ViewGroup.LayoutParams layoutParams)
	{
		super(_context);
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(layoutParams);
		moodButton = new Button(_context);
		moodButton.setText(Zone.ALL_OFF);
		LinearLayout.LayoutParams moodLayout = new LinearLayout.LayoutParams(layoutParams);
		int sp10 = Constants.sp10();
		// Horizontal margins are sp10 and vertical ones half of it, using integer division. For
		// example, if sp10 returned 15, the margins would be 15 left and right and 7 top and
		// bottom.
		moodLayout.setMargins(sp10, sp10 / 2, sp10, sp10 / 2);
		moodLayout.width = LayoutParams.MATCH_PARENT;
		moodLayout.height = LayoutParams.WRAP_CONTENT;
		moodButton.setLayoutParams(moodLayout);
		moodButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.styled_button_states));
		moodButton.setTextAppearance(_context, R.style.StyledButtonText);
		moodButton.setOnClickListener(new OnClickListener()
		{	
			public void onClick(View v)
			{
				_zone.allOff();
			}
		});
		addView(moodButton);
	}

	/**
	 * _first is ignored here; the button just stays disabled until endEdit.
	 */
	public void startEdit(boolean _first)
	{
		moodButton.setEnabled(false);
	}

	public void endEdit()
	{
		moodButton.setEnabled(true);
	}

	public void startPairing()
	{
		
	}

	public void endPairing()
	{
		
	}

	public void setDevice(Device _device)
	{
		
	}

	public void checkPairing()
	{
		
	}
}
