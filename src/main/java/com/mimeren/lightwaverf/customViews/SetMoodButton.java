/*
 * An image button that glows when pressed. Five seconds after the last press, it fades the glow
 * out in steps and then returns to the standard image.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.mimeren.lightwaverf.R;

public class SetMoodButton extends ImageView {

	private static final long WAIT_5_SEC = 5000;
	private Handler resetHandler = new Handler();
	private int glowAlpha = 255;

	public SetMoodButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SetMoodButton(Context context) {
		super(context);
	}

	private Runnable resetImage = new Runnable() {

		@Override
		public void run() {
			dimIndicator(true);
		}
	};

	/**
	 * From 255, each step subtracts 20 and reposts itself after 200 ms. Twelve dimmer frames (235
	 * down to 15) show before the value turns negative, then the standard image returns and the
	 * alpha resets to 255.
	 */
	protected void dimIndicator(boolean step) {
		LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.set_mood_ll);
		Drawable drawable = ld.getDrawable(1);
		// Fade the glow layer by one step.
		glowAlpha -= 20;
		if (glowAlpha < 0) {
			Log.d("SetMoodButton", "Image reset to standard");
			glowAlpha = 255;
			drawable.setAlpha(glowAlpha);
			setImageResource(R.drawable.startmood_btn);
		} else {
			Log.d("SetMoodButton", "Glow set to " + glowAlpha);
			drawable.setAlpha(glowAlpha);
			setImageDrawable(ld);
			// Passing false dims by one step without scheduling the next.
			if (step) {
				resetHandler.postDelayed(resetImage, 200);
			}
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		Log.d("SetMoodButton", "setPressed: called " + pressed);
		if (pressed) {
			LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.set_mood_ll);
			Drawable drawable = ld.getDrawable(1);
			glowAlpha = 255;
			drawable.setAlpha(glowAlpha);
			setImageDrawable(ld);
			// A pending fade is cancelled, so the fade starts 5 s after the last press.
			resetHandler.removeCallbacks(resetImage);
			resetHandler.postDelayed(resetImage, WAIT_5_SEC);
		}

	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
	}

}
