/*
 * Steps through four intro pages with Previous and Next buttons. mPageId, from 1 to 4, picks the
 * image and button state. Moving past page 4 starts the main activity in a fresh task, finishes
 * this screen and shows the first help message.
 */
package com.mimeren.lightwaverf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.mimeren.lightwaverf.model.Home;

public class IntroActivity extends BaseActivity implements View.OnClickListener {

	private ViewGroup mLeftButton;
	private ViewGroup mRightButton;
	/**
	 * Valid pages are 1 to 4. Reaching 5 leaves the intro.
	 */
	private int mPageId = 1;
	private ImageView intro_img;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_view);

		mLeftButton = (ViewGroup) findViewById(R.id.action_button_negative);
		mRightButton = (ViewGroup) findViewById(R.id.action_button_positive);
		intro_img = (ImageView) findViewById(R.id.intro_img);

		ViewHelper.setupButtonBarBorderless(mLeftButton, R.string.previous, 0, this);
		ViewHelper.setupButtonBarBorderless(mRightButton, R.string.next, 0, this);
		// Previous starts hidden because the intro opens on page 1. INVISIBLE keeps its space in
		// the layout.
		mLeftButton.setVisibility(View.INVISIBLE);

		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if(v.getId() == R.id.action_button_positive){
			mPageId++;
			
			// For example, Next on page 4 makes mPageId 5, which launches the main screen instead
			// of redrawing.
			if(mPageId == 5){
				launchMainActivity();
				finish();

                Home.showHelp(R.string.help1, this);
			}
			else {
				updateIntroScreen();
			}
		}
		else if(v.getId() == R.id.action_button_negative){
			// Previous is hidden on page 1 and shown from page 2 on, so the button cannot take
			// mPageId below 1.
			mPageId--;
			updateIntroScreen();
		}
	}

	private void launchMainActivity(){
		Intent main = new Intent(this, LightWaveRFActivity.class);
		// These flags clear the existing task, so Back from the main screen does not return to the
		// intro.
		main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(main);
	}

	protected void updateIntroScreen() {

		switch (mPageId) {

		case 1:
			mLeftButton.setVisibility(View.INVISIBLE);
			intro_img.setImageResource(R.drawable.intro1);
			
			break;

		case 2:
			mLeftButton.setVisibility(View.VISIBLE);
			intro_img.setImageResource(R.drawable.intro2);
			
			break;

		case 3:
			// Page 3 sets the label back to Next, which matters when stepping back from page 4,
			// where it reads Done.
			ViewHelper.setupButtonBarBorderless(mRightButton, R.string.next, 0, this);
			intro_img.setImageResource(R.drawable.intro3);
			
			break;

			case 4:
				ViewHelper.setupButtonBarBorderless(mRightButton, R.string.done, 0, this);
				intro_img.setImageResource(R.drawable.intro4);

				break;
		}

	}

}
