/*
 * Draws one day of a heating schedule as a vertical 24-hour timeline. The timeline has a labelled
 * line per hour and a tappable box for each schedule block, placed by the block's start and end
 * times. Block times are millisecond values measured against mBaseStartTime, which sits at the top
 * of the view as 6am, and they become pixels at mHourHeight per hour. Tapping empty space reports
 * a time snapped to the quarter hour to the ScheduleListener so a block can be added. Tapping a
 * block reports that block for editing. addBlock and the touch handler refuse new blocks once
 * MAXIMUM_BLOCKS are held.
 */
package com.mimeren.lightwaverf.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.container.ThermostatScheduleBlock;
import com.mimeren.lightwaverf.helpers.ViewHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class HeatingScheduleDayView extends RelativeLayout implements View.OnClickListener{

    private static final int MAXIMUM_BLOCKS = 5;
    private Paint mHourTextPaint, mHourLinePaint;
    private int mHourHeight;
    /**
     * Gives hour labels such as 6:00AM, with the AM/PM marker taken from the default locale.
     */
    private final DateFormat mTimeFormat = new SimpleDateFormat("h:mma");
    /**
     * Reused for every hour label in onDraw. Only its hour field is changed, so minutes stay at
     * zero.
     */
    private GregorianCalendar mDrawCalendar;
    /**
     * Replaced by the list passed to addScheduleBlocks, so addBlock then appends to that caller's
     * list.
     */
    private List<ThermostatScheduleBlock> mScheduleBlocks = new ArrayList<ThermostatScheduleBlock>();
    /**
     * Distance from an hour line down to its label's baseline.
     */
    private int mTextLineOffset;
    private ScheduleListener mListener;
    private int mDay;
    /**
     * 6 * 60 * 60 * 1000 = 21600000 ms, the time drawn at y 0.
     */
    private long mBaseStartTime = 1000 * 60 * 60 * 6;// 6am
    
    public interface ScheduleListener
    {
        public void onAddClicked(HeatingScheduleDayView view, long timeOffset, int day);
        public void onUpdateClicked(HeatingScheduleDayView view, ThermostatScheduleBlock scheduleBlock);
    }

    public HeatingScheduleDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // ViewGroups skip onDraw by default, and without this the hour lines and labels would not
        // appear. Every other constructor reaches this one through chaining.
        setWillNotDraw(false);
        init();
    }

    public HeatingScheduleDayView(Context context, int day) {
        // Passing null attrs chains to the three-argument constructor, so init runs before the day
        // is stored.
        this(context, null);
        mDay = day;
    }
    
    public HeatingScheduleDayView(Context context) {
        this(context, null);
    }

    public HeatingScheduleDayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mDrawCalendar = new GregorianCalendar(0, 0, 0);
        mHourHeight = ViewHelper.getDp(getContext(), 85);
        mHourLinePaint = new Paint();
        mHourLinePaint.setColor(getResources().getColor(R.color.grey_dark));
        mHourTextPaint = new Paint(mHourLinePaint);
        mHourTextPaint.setTextSize(ViewHelper.getSp(getContext(), 12));

            Rect textBounds = new Rect();
            mHourTextPaint.getTextBounds("A", 0, 1, textBounds);
            // The height of "A" plus 5dp places each label's baseline just below its hour line.
            mTextLineOffset = textBounds.height() + ViewHelper.getDp(getContext(), 5);
    }

    public void updateScheduleBlocks(List<ThermostatScheduleBlock> blocks)
    {
        // Clears the old block views first. mScheduleBlocks itself is replaced inside
        // addScheduleBlocks.
        removeAllViews();
        addScheduleBlocks(blocks);
    }
    
    public void addScheduleBlocks(List<ThermostatScheduleBlock> blocks)
    {
        mScheduleBlocks = blocks;
        ThermostatScheduleBlock scheduleBlock;
        
        // Unlike addBlock, this path does not check MAXIMUM_BLOCKS.
        for (Iterator<ThermostatScheduleBlock> iterator = mScheduleBlocks.iterator(); iterator.hasNext();) {
            scheduleBlock = iterator.next();
            addBlockView(scheduleBlock);
        }
    }
    
    public void addBlock(ThermostatScheduleBlock block)
    {
        if(mScheduleBlocks.size() < MAXIMUM_BLOCKS)
        {
            mScheduleBlocks.add(block);
            addBlockView(block);
        }
    }

    public void setDay(int day)
    {
        mDay = day;
    }
    
    private void addBlockView(ThermostatScheduleBlock scheduleBlock) {
        
        // A start of 27000000 ms (7:30) minus 21600000 is 5400000 ms, or 90 minutes. An end of
        // 32400000 ms (9:00) gives 180 minutes, so the duration is 90.
        long startTime = (scheduleBlock.getStartTime() - mBaseStartTime) / (1000 * 60);// minutes
        long endTime = (scheduleBlock.getEndTime() - mBaseStartTime) / (1000 * 60);
        long duration = endTime - startTime;
        // A block that ends before it starts gets no view, but it stays in mScheduleBlocks and
        // counts toward the limit.
        if(duration >= 0)
        {
        
            // 90 minutes is 1.5 hours, so with 85-pixel hours the block starts 127 pixels down,
            // truncated from 127.5.
            float topMargin = (int) (mHourHeight * (startTime / 60f));
            String formattedDisplay = scheduleBlock.getFormattedDisplay(getContext());

            TextView blockView = new TextView(getContext());
            blockView.setBackgroundResource(R.drawable.green_selector);
            ViewHelper.setAlphaWrapper(blockView, 0.7F);
            blockView.setTag(scheduleBlock);
            blockView.setOnClickListener(this);
            blockView.setText(formattedDisplay);
            blockView.setTextColor(Color.BLACK);
            blockView.setGravity(Gravity.CENTER);
            
            int textSize = 13;
            blockView.setTextSize(textSize);
            
            float hours = (float) duration / 60f;
            // The 90-minute example is 127 pixels tall. A 10-minute block at 85 pixels per hour is
            // only 14 pixels tall, which triggers the shrinking below.
            int height = (int) (mHourHeight * hours);
    
            LayoutParams blockLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
            blockLayoutParams.topMargin = (int) topMargin;
    
            Rect textBounds = new Rect();
            Paint textPaint = new Paint();
            textPaint.setTextSize(ViewHelper.getSp(getContext(), textSize));
            textPaint.getTextBounds(formattedDisplay, 0, formattedDisplay.length(), textBounds);
            
            // The label needs its measured text height plus 8dp of padding.
            int minHeight = textBounds.height() + ViewHelper.getDp(getContext(), 8);
    
            // Shrink the text until it fits inside the block
            while(minHeight > height && textSize > 1)
            {
              // Each pass lowers the size by one and measures again. The loop stops once the label
              // fits or the size reaches 1.
              if(minHeight > height)
                blockView.setTextSize(--textSize);
              textPaint.setTextSize(ViewHelper.getSp(getContext(), textSize));
              textPaint.getTextBounds(formattedDisplay, 0, formattedDisplay.length(), textBounds);
              minHeight = textBounds.height() + ViewHelper.getDp(getContext(), 8);
            }
    
            addView(blockView, blockLayoutParams);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super is called first so the children are measured. The view's own size is then
        // overridden below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A full day is 24 hours at mHourHeight, so 2040 pixels at 85 per hour. This is used
        // unless the parent fixes the height.
        int desiredHeight = mHourHeight * 24;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int measuredHeight;

        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            measuredHeight = Math.min(desiredHeight, heightSize);
        } else {
            measuredHeight = desiredHeight;
        }
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int textOffset = ViewHelper.getDp(getContext(), 5);
        for (int i = 0; i < 24; i++) {
            // HOUR_OF_DAY values past 23 roll into the next day under the lenient default
            // calendar, so the labels run from 6am through to 5am.
            mDrawCalendar.set(GregorianCalendar.HOUR_OF_DAY, 6 + i);
            float y = (float) mHourHeight * i;
            canvas.drawLine(0, y, getWidth(), y, mHourLinePaint);
            canvas.drawText(mTimeFormat.format(mDrawCalendar.getTimeInMillis()), textOffset, y + mTextLineOffset, mHourTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        
        switch (action)
        {
          case MotionEvent.ACTION_UP:      
              if  (mListener != null)
              {
                  if(mScheduleBlocks.size() < MAXIMUM_BLOCKS)
                  {
                      // Snap the touched position to the nearest quarter hour
                      float yClick = event.getY();
                      // With 85-pixel hours, a tap at y 100 is 1.176 hours, or 4.706 quarters,
                      // which rounds to 5, giving 1.25 hours. millis is then 21600000 + 4500000 =
                      // 26100000, which is 7:15.
                      yClick = yClick / mHourHeight;
                      yClick = yClick * 4f;
                      yClick = Math.round(yClick);
                      yClick = yClick / 4f;
                      long millis = (long) (mBaseStartTime + yClick * 60*60*1000);
                      mListener.onAddClicked(this, millis, mDay); 
                  } else {
                      String error = getContext().getString(R.string.maximum_of_x_blocks_per_day, MAXIMUM_BLOCKS);
                      Toast toast = Toast.makeText(getContext(), error, Toast.LENGTH_SHORT);
                      toast.show();
                  }
              }
            return true;
        }
        
        // Returning true for every action, ACTION_DOWN included, keeps the gesture coming to this
        // view so that ACTION_UP arrives here.
        return true;
    }

    @Override
    public void onClick(View v) {
        if(mListener != null)
        {
            // Each block view carries its block as its tag, as blocks that end before they start
            // have no view and child indexes can differ from list indexes.
            mListener.onUpdateClicked(this, (ThermostatScheduleBlock) v.getTag());
        }
    }

    public void setScheduleListener(ScheduleListener listener)
    {
        this.mListener = listener;
    }

    public void unsetScheduleListener()
    {
        // With no listener, both add and update taps do nothing.
        this.mListener = null;
    }
}
