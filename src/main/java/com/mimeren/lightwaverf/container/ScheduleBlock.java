/*
 * A timed block on one day, storing its start and end as milliseconds after midnight, with clock
 * times read and written through a GMT formatter so the offset prints as a plain time. Times
 * earlier than MIN_TIME are moved to the next day, which lets a block run past midnight, and the
 * int setters repair start and end when they cross. getCommandString gives the hub form, and
 * parceling writes start, end and day in that order.
 */
package com.mimeren.lightwaverf.container;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ScheduleBlock implements Parcelable
{
    protected long mStartTime;
    protected long mEndTime;
    protected int mDay;

    /**
     * Days count from Monday as 0 to Sunday as 6, unlike Calendar's day constants.
     */
    public static final int MONDAY = 0;
    public static final int TUESDAY = 1;
    public static final int WEDNESDAY = 2;
    public static final int THURSDAY = 3;
    public static final int FRIDAY = 4;
    public static final int SATURDAY = 5;
    public static final int SUNDAY = 6;
    
    /**
     * 21,600,000 ms, which is 06:00; earlier times are treated as belonging to the next day.
     */
    public static final long MIN_TIME = 43200000 / 2;
    /**
     * 108,000,000 ms, which is 30 hours, or 06:00 on the next day, the latest end that
     * setEndTime(int, int) allows.
     */
    public static final long MAX_TIME = (86400000 / 4) * 5;

    public ScheduleBlock()
    {
    }

    public ScheduleBlock(long startTime, long endTime, int day)
    {
        this(startTime, endTime);
        mDay = day;
    }

    public ScheduleBlock(long startTime, long endTime)
    {
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public ScheduleBlock(ScheduleBlock block)
    {
        this(block.getStartTime(), block.getEndTime(), block.getDay());
    }

    public Calendar getStartTimeAsCalendar()
    {
        // A GMT calendar on the epoch day, so hour and minute give the clock time and a
        // rolled-over time shows as the next day.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT0"));
        calendar.setTimeInMillis(mStartTime);
        return calendar;

    }

    public long getStartTime()
    {
        return mStartTime;
    }

    public void setStartTime(long startTime)
    {
        this.mStartTime = startTime;
    }

    public void setStartTime(String startTime)
    {
        try {
            // Parsing "2:30" gives 9,000,000, which is below MIN_TIME and becomes 95,400,000; a
            // parse failure leaves the old value.
            mStartTime = parseTime(startTime);
            if (mStartTime < MIN_TIME)
                mStartTime += 86400000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public boolean setStartTime(int hours, int minutes)
    {
        boolean fixed = false;
        mStartTime = (hours * 3600000L + minutes * 60000L);

        // A start of exactly 06:00 stays on the same day.
        if (mStartTime < MIN_TIME)
            mStartTime += 86400000;
        // Setting 23:00 against an end of 22:00 moves the end to 24:00 and returns true.
        if (mStartTime >= mEndTime) {
            fixed = true;
            mEndTime = mStartTime + 3600000L;
        }

        return fixed;
    }

    public long getEndTime()
    {
        return mEndTime;
    }

    public void setEndTime(long endTime)
    {
        this.mEndTime = endTime;
    }

    public void setEndTime(String endTime)
    {
        try {
            mEndTime = parseTime(endTime);
            // Uses <= so an end of exactly 06:00 goes to the next day, unlike the start.
            if (mEndTime <= MIN_TIME)
                mEndTime += 86400000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public boolean setEndTime(int hours, int mins)
    {
        boolean fixed = false;
        mEndTime = (hours * 3600000L + mins * 60000L);

        // With a start of 22:00 (79,200,000), an end of 1:30 becomes 91,800,000, which is 25:30.
        if (mEndTime <= MIN_TIME || mEndTime < mStartTime)
            mEndTime += 86400000;

        // An end that is still not after the start pulls the start back to one hour before the
        // end.
        if(mEndTime <= mStartTime)
        {
            mStartTime = mEndTime - 3600000L;
            fixed = true;
        }
        
        // The clamp runs last, so it holds even after the start has been moved.
        if(mEndTime > MAX_TIME)
        {
            mEndTime = MAX_TIME;
            fixed = true;
        }
        
        
        return fixed;
    }

    public Calendar getEndTimeAsCalendar()
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT0"));
        calendar.setTimeInMillis(mEndTime);

        return calendar;
    }

    public String getStartTimeDisplay()
    {
        return getTimeFormat().format(mStartTime);
    }

    public String getStartTimeDisplay(Context context)
    {
        return getStartTimeDisplay(DateFormat.is24HourFormat(context));
    }

    public String getStartTimeDisplay(boolean use24hr)
    {
        return getTimeFormat(use24hr).format(mStartTime);
    }

    public String getEndTimeDisplay()
    {
        return getTimeFormat().format(mEndTime);
    }

    public String getEndTimeDisplay(Context context)
    {
        return getEndTimeDisplay(DateFormat.is24HourFormat(context));
    }

    public String getEndTimeDisplay(boolean use24hr)
    {
        return getTimeFormat(use24hr).format(mEndTime);
    }

    private java.text.DateFormat getTimeFormat()
    {
        return getTimeFormat(false);
    }

    /**
     * GMT is set so that offsets beyond a day wrap back to a clock time, for example 91,800,000
     * formats as "1:30".
     */
    private java.text.DateFormat getTimeFormat(boolean use24hr)
    {
        java.text.DateFormat format;
        if (use24hr)
            format = new SimpleDateFormat("H:mm");
        else
            format = new SimpleDateFormat("h:mma");

        format.setTimeZone(TimeZone.getTimeZone("GMT0"));
        return format;
    }

    protected long parseTime(String timeStr) throws ParseException
    {
        java.text.DateFormat format = getTimeFormat(true);
        // The parsed date falls on the GMT epoch day, so getTime is the offset from midnight.
        Date date = format.parse(timeStr);
        return date.getTime();
    }

    public String getFormattedDisplay(Context context)
    {
        return String.format("%s - %s", getStartTimeDisplay(context), getEndTimeDisplay(context));
    }
    
    public int getDay()
    {
        return mDay;
    }

    public void setDay(int day)
    {
        mDay = day;
    }

    public String getCommandString()
    {
        // A block from 22:00 to 25:30 gives "S22:00,E1:30".
        return String.format("S%s,E%s", getStartTimeDisplay(true), getEndTimeDisplay(true));
    }

    @Override
    public String toString()
    {
        return String.format("StartTime: [%s], EndTime: [%s], Day: %d", getStartTimeDisplay(), getEndTimeDisplay(),
                getDay());
    }

    public static final Parcelable.Creator<ScheduleBlock> CREATOR = new Parcelable.Creator<ScheduleBlock>()
    {
        public ScheduleBlock createFromParcel(Parcel in)
        {
            return new ScheduleBlock(in);
        }

        public ScheduleBlock[] newArray(int size)
        {
            return new ScheduleBlock[size];
        }
    };

    /** internal constructor used for creating object from parcel */

    protected ScheduleBlock(Parcel in)
    {
        // Reads in the same order that writeToParcel writes.
        this.mStartTime = in.readLong();
        this.mEndTime = in.readLong();
        this.mDay = in.readInt();

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(this.mStartTime);
        dest.writeLong(this.mEndTime);
        dest.writeInt(this.mDay);
    }

}
