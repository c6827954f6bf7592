/*
 * A SeekBar whose thumb is set from a drawable resource id and whose measured height is capped at
 * that thumb image's height.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class DimmerBar extends SeekBar {
	int thumbHeight;
	Context context;
	
	public DimmerBar(Context context) {
		super(context);
		this.context = context;
	}

	public DimmerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public DimmerBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public void setThumb(int id)
	{
		Drawable db = context.getResources().getDrawable(id);
		super.setThumb(db);
		// The resource is decoded again as a bitmap only to read its pixel height for onMeasure;
		// until setThumb runs, thumbHeight is 0.
		Bitmap thumbImage = BitmapFactory.decodeResource(this.getResources(), id);
		thumbHeight = thumbImage.getHeight();
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With an UNSPECIFIED width the bar asks for 250 px, otherwise it takes the given size.
		// Height is the thumb height or the spec size, whichever is smaller: a thumb of 40 gives
		// 30 under a 30 spec and 40 under a 60 spec.
		int width = 250;
		if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
			width = View.MeasureSpec.getSize(widthMeasureSpec);
		}
		
		int height = thumbHeight; 
		if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
			height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec));
		}
		
		setMeasuredDimension(width, height);
	}
}
