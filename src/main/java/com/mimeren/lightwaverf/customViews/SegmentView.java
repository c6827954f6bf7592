/*
 * Draws a gauge of 60 small bars around a circle. The first bars, in proportion to the value from
 * setValue, are white and the rest are blue.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.mimeren.lightwaverf.R;

public class SegmentView extends View {
	final private int SEGMENT_COUNT = 60;

	private Paint mBluePaint;
	private Point mCentre;
	private Point mSegment;
	
	private Paint mWhitePaint;

	private int mRadius;

	private int mWidth = 0;
	private int mValue;

	public SegmentView(Context context, int width) {
		super(context);
		this.mWidth = width;

	}

	public SegmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init() {
		// Unless the constructor was given a width, the size is read at first draw because getWidth
		// is 0 before layout. Until the width is known, this is retried on every draw.
		if (this.mWidth == 0) this.mWidth = this.getWidth();
		mBluePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBluePaint.setColor(getResources().getColor(R.color.blue_old));
		mWhitePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWhitePaint.setColor(getResources().getColor(R.color.White));
		mRadius = this.mWidth / 2;
		// Bar size scales with the radius: a 200 px width gives radius 100 and bars 5 px wide and
		// 10 px long, running from the rim inward.
		mSegment = new Point((mRadius / 20), (mRadius / 10));
		mCentre = new Point(this.mWidth / 2, mRadius);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mWidth == 0 || mCentre == null) {
			init();
		}
		if (mCentre == null || mSegment == null) {
			return;
		}

		canvas.save();

		// Starting at -150 degrees and turning 5 degrees per bar, the 60 bars span -150 to +145
		// degrees around the centre, which leaves a gap at the bottom.
		canvas.rotate(-150, mCentre.x, mCentre.y);
		for(int i = 0; i < SEGMENT_COUNT; i++) {
			if (i < mValue) {
				canvas.drawRect(mCentre.x - mSegment.x / 2, mCentre.y - mRadius, mCentre.x + mSegment.x / 2, mCentre.y - mRadius + mSegment.y, mWhitePaint);
			} else {
				canvas.drawRect(mCentre.x - mSegment.x / 2, mCentre.y - mRadius, mCentre.x + mSegment.x / 2, mCentre.y - mRadius + mSegment.y, mBluePaint);
			}
			canvas.rotate(5, mCentre.x, mCentre.y);
		}
		canvas.restore();
		canvas.save();
	}

	public void setValue(float value) {
		// The value becomes a count of white bars: 0.5 gives 30 and 1.0 fills all 60.
		// postInvalidate allows calls from outside the UI thread.
		mValue = (int)(value * SEGMENT_COUNT);
		postInvalidate();
	}

}
