/*
 * A scrollable vertical column of day boxes, one for each entry in the short day-name array, with
 * one box marked selected at a time. A day index is the box's child position, starting at 0 for
 * the first box. The selection starts at today's day and moves when a box is clicked. Each click
 * is reported to an optional listener, and the selection survives state save and restore through
 * SavedState.
 */
package com.mimeren.lightwaverf.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.helpers.ViewHelper;

import java.util.Calendar;

public class WeekView extends ScrollView implements View.OnClickListener {

    private LinearLayout mDayContainer;
    private OnDayClickListener mListener;
    /**
     * Stays -1 until init selects today, so the first setSelectedDay has nothing to deselect.
     */
    private int mSelectedDay = -1;

    public WeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.selectedDay = mSelectedDay;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState above; the day is reapplied after the
        // superclass has restored its own part.
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        setSelectedDay(ss.selectedDay);
    }

    /**
     * Carries the selected day index in a Parcel after the superclass state, so the write order
     * and the read order must match.
     */
    static class SavedState extends BaseSavedState {
        int selectedDay;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.selectedDay = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.selectedDay);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    private void init() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        mDayContainer = new LinearLayout(getContext());
        mDayContainer.setOrientation(LinearLayout.VERTICAL);
        mDayContainer.setBackgroundColor(getContext().getResources().getColor(R.color.grey_dark));

        mDayContainer.setPadding(0, 0, ViewHelper.getDp(getContext(), 1), 0);
        addView(mDayContainer);

        String[] days;

        // The layout editor preview uses fixed names instead of the resource array.
        if (isInEditMode()) {
            days = new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        } else {
            days = getResources().getStringArray(R.array.days_of_the_week_short);
        }

        for (String day : days) {
            LinearLayout dayView = (LinearLayout) layoutInflater.inflate(R.layout.day_box, this, false);
            TextView dayText = (TextView) dayView.findViewById(android.R.id.text1);
            dayText.setText(day);

            dayView.setOnClickListener(this);
            mDayContainer.addView(dayView, new ViewGroup.LayoutParams((int) getResources().getDimension(R.dimen.day_box_size), (int) getResources().getDimension(R.dimen.day_box_size)));
        }

        // Calendar counts Sunday as 1 and Monday as 2, so Monday maps to box 0 and Sunday to box
        // 6. This matches the Monday-first order of the preview names.
        int dayOfTheWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        if (dayOfTheWeek == 1) {
            setSelectedDay(6);
        } else {
            setSelectedDay(dayOfTheWeek - 2);
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked box's position in the container is the day index passed on to the listener.
        int clickedDay = mDayContainer.indexOfChild(v);

        setSelectedDay(clickedDay);

        if (mListener != null) {
            mListener.dayClicked(clickedDay);
        }
    }

    /**
     * The index must be below the child count, because getChildAt returns null outside that range.
     * The previously selected box is cleared first.
     */
    public void setSelectedDay(int selectDay) {
        if (mSelectedDay >= 0) {
            mDayContainer.getChildAt(mSelectedDay).setSelected(false);
        }

        mSelectedDay = selectDay;
        mDayContainer.getChildAt(mSelectedDay).setSelected(true);
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        mListener = listener;
    }

    public void unsetOnDayClickListener() {
        mListener = null;
    }

    public int getSelectedDay() {
        return mSelectedDay;
    }

    public interface OnDayClickListener {
        public void dayClicked(int day);
    }

}
