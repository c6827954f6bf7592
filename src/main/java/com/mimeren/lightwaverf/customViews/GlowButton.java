package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button that shows a glow image while clicked and its normal image otherwise. A layer-list
 * glow (the mood buttons, which are only ever clicked on) fades back by itself as SetMoodButton
 * does: after 5 s its glow layer 1 dims one step every 200 ms, then the normal image returns.
 */
public class GlowButton extends ImageButton {

	private static final long WAIT_5_SEC = 5000;
	private Handler resetHandler = new Handler();
	private int glowDrawable;
	private int normalDrawable;
	private Drawable glowLayer;
	private int glowAlpha = 255;

	public GlowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Runnable fadeGlow = new Runnable() {

		@Override
		public void run() {
			glowAlpha -= 20;
			if (glowAlpha < 0) {
				setImageResource(normalDrawable);
			} else {
				glowLayer.setAlpha(glowAlpha);
				invalidate();
				resetHandler.postDelayed(fadeGlow, 200);
			}
		}
	};

	public void initIds(int glowDrawable, int normalDrawable) {
		this.glowDrawable = glowDrawable;
		this.normalDrawable = normalDrawable;
		setImageResource(normalDrawable);
	}

	public void clicked(boolean on) {
		resetHandler.removeCallbacks(fadeGlow);
		if (!on) {
			setImageResource(normalDrawable);
			return;
		}
		// mutate() keeps the fading to this button's copy of the drawable.
		Drawable glow = getResources().getDrawable(glowDrawable).mutate();
		setImageDrawable(glow);
		if (glow instanceof LayerDrawable) {
			glowLayer = ((LayerDrawable) glow).getDrawable(1);
			glowAlpha = 255;
			glowLayer.setAlpha(glowAlpha);
			resetHandler.postDelayed(fadeGlow, WAIT_5_SEC);
		}
	}
}
