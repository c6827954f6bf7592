/*
 * Draws three ring gauges of 60 bars each: a large one at the top and two smaller ones side by
 * side below it. Each gauge paints as many bars with the white paint as its value, a fraction
 * scaled by 60, and paints the rest with the blue paint. setValues updates all three gauges and
 * requests a redraw, while all geometry is fixed in init from the width passed to the constructor.
 */
package com.mimeren.lightwaverf.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.mimeren.lightwaverf.R;

@SuppressLint("NewApi")
public class CustomCanvas extends View
{
	private int width;
	private Paint blue_pnt, white_pnt;
	private int cost_today;
	private int per_hour;
	private int kilowatts;
	private int radius;
	private int radiusb;
	private Point centre;
	private Point centre1;
	private Point centre2;
	private Point segment;
	private Point segmentb;
	private final int SEGMENT_COUNT = 60;

	public CustomCanvas(Context context, int _width)
	{
		super(context);
		width = _width;
		init(context);
	}

	public CustomCanvas(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		blue_pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		blue_pnt.setColor(getResources().getColor(R.color.blue_old));
		white_pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		white_pnt.setColor(getResources().getColor(R.color.White));
		cost_today = 0;
		per_hour = 0;
		kilowatts = 0;
		// Worked example for width 400: radius = 200 * 0.7 = 140, radiusb = 77, segment = (7, 14),
		// segmentb = (3, 7) and centre = (200, 154). The small centres sit at y = 200 + 140 + 14 =
		// 354, at x = 100 and x = 300. The XML constructor leaves width 0, so every size is then
		// 0.
		radius = (int) (((width / 2) * 0.7f));
		radiusb = (int) (radius * 0.55f);
		segment = new Point(radius / 20, radius / 10);
		segmentb = new Point(radiusb / 20, radiusb / 10);
		centre = new Point(width / 2, radius + segment.y);
		int top = (width / 2) + radius + segment.y;
		centre1 = new Point((width / 4), top);
		centre2 = new Point((width / 4) * 3, top);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (centre != null && centre1 != null && centre2 != null && segment != null && segmentb != null)
		{
			canvas.save();
			// Each bar is drawn at the top of its circle, and the canvas is turned 5 degrees after
			// it, starting from -150. The 60 bars therefore span -150 to +145 degrees, and save
			// and restore keep one gauge's rotation from carrying into the next.
			canvas.rotate(-150, centre.x, centre.y);
			// draw gauge for kilowatts
			for (int i = 0; i < SEGMENT_COUNT; ++i)
			{
				if (i < kilowatts)
				{
					canvas.drawRect(centre.x - segment.x / 2, centre.y - radius, centre.x
							+ segment.x / 2, centre.y - radius + segment.y, white_pnt);
				}
				else
				{
					canvas.drawRect(centre.x - segment.x / 2, centre.y - radius, centre.x
							+ segment.x / 2, centre.y - radius + segment.y, blue_pnt);
				}
				canvas.rotate(5, centre.x, centre.y);
			}
			canvas.restore();

			// draw gauge for power per hour
			canvas.save();
			canvas.rotate(-150, centre1.x, centre1.y);
			for (int i = 0; i < SEGMENT_COUNT; ++i)
			{
				if (i < per_hour)
				{
					canvas.drawRect(centre1.x - segmentb.x / 2, centre1.y - radiusb, centre1.x
							+ segmentb.x / 2, centre1.y - radiusb + segmentb.y, white_pnt);
				}
				else
				{
					canvas.drawRect(centre1.x - segmentb.x / 2, centre1.y - radiusb, centre1.x
							+ segmentb.x / 2, centre1.y - radiusb + segmentb.y, blue_pnt);
				}
				canvas.rotate(5, centre1.x, centre1.y);
			}
			canvas.restore();

			// draw gauge for cost today
			canvas.save();
			canvas.rotate(-150, centre2.x, centre2.y);
			for (int i = 0; i < SEGMENT_COUNT; ++i)
			{
				if (i < cost_today)
				{
					canvas.drawRect(centre2.x - segmentb.x / 2, centre2.y - radiusb, centre2.x
							+ segmentb.x / 2, centre2.y - radiusb + segmentb.y, white_pnt);
				}
				else
				{
					canvas.drawRect(centre2.x - segmentb.x / 2, centre2.y - radiusb, centre2.x
							+ segmentb.x / 2, centre2.y - radiusb + segmentb.y, blue_pnt);
				}
				canvas.rotate(5, centre2.x, centre2.y);
			}
			canvas.restore();
		}
	}

	public void setValues(float _kw, float _ph, float _ct)
	{
		setKilowatts(_kw);
		setPerHour(_ph);
		setCostToday(_ct);
		// postInvalidate schedules a redraw and may be called from outside the UI thread.
		postInvalidate();
	}

	public void setKilowatts(float _val)
	{
		// The fraction is scaled and then truncated: 0.5 gives 30 lit bars and 0.99 gives 59. Any
		// value of 1 or more lights all 60, and a negative value lights none.
		kilowatts = (int) (_val * SEGMENT_COUNT);
	}

	public void setPerHour(float _val)
	{
		per_hour = (int) (_val * SEGMENT_COUNT);
	}

	public void setCostToday(float _val)
	{
		cost_today = (int) (_val * SEGMENT_COUNT);
	}
}
