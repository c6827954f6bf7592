/*
 * Presents twelve month check buttons whose Boolean tags hold the selection. Single toggles, the
 * all button and the season shortcuts all go through checkMonth, which keeps each image and tag in
 * step. Done copies the tags in list order into a boolean[12] for the owning TimerActivity, and
 * setMonths loads a stored string of 'x' and other characters. The Context is cast to
 * TimerActivity, so only that activity can create the view.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.TimerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimerMonthsView extends RelativeLayout {

    private TimerActivity mActivity;
    /**
     * Index i in this list is month i of the boolean[12] and of the string given to setMonths, in
     * the order of the ids below.
     */
    private ArrayList<ImageButton> mMonthButtons = new ArrayList<ImageButton>();

    public TimerMonthsView(Context context) {
        super(context);
        inflate(context);
    }

    public TimerMonthsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public TimerMonthsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context);
    }

    private void inflate(Context context) {

        mActivity = (TimerActivity) context;

        inflate(context, R.layout.timer_months_view, this);

        int[] buttons = new int[] { R.id.check1_btn, R.id.check2_btn,
                R.id.check3_btn, R.id.check4_btn, R.id.check5_btn,
                R.id.check6_btn, R.id.check7_btn, R.id.check8_btn,
                R.id.check9_btn, R.id.check10_btn, R.id.check11_btn,
                R.id.check12_btn };

        for (int id : buttons) {
            ImageButton btn = (ImageButton) findViewById(id);
            // Tags start as true, so pressing Done before any setMonths or click reports all
            // twelve months on, whatever image the layout shows.
            btn.setTag(true);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMonth((ImageButton) v);
                }
            });
            mMonthButtons.add(btn);
        }

        Button all_btn = (Button) findViewById(R.id.all_btn);
        all_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (ImageButton month : mMonthButtons) {
                    checkMonth(month, true);
                }
            }
        });

        Button spring_btn = (Button) findViewById(R.id.spring_btn);
        spring_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkMonths is exclusive: the three listed indices are checked and the other
                // nine are cleared.
                checkMonths(new Integer[] { 2, 3, 4 });
            }
        });

        Button summer_btn = (Button) findViewById(R.id.summer_btn);
        summer_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkMonths(new Integer[] { 5, 6, 7 });
            }
        });

        Button autumn_btn = (Button) findViewById(R.id.autumn_btn);
        autumn_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkMonths(new Integer[] { 8, 9, 10 });
            }
        });

        Button winter_btn = (Button) findViewById(R.id.winter_btn);
        winter_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero-based indices wrap here, so the last index and the first two make up this
                // group.
                checkMonths(new Integer[] { 11, 0, 1 });
            }
        });

        Button done_btn = (Button) findViewById(R.id.done_btn);
        done_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    boolean months[] = new boolean[12];
                    for (int i = 0; i < 12; i++) {
                        View vw = mMonthButtons.get(i);
                        // The tag is always a Boolean here, written by the loop above or by
                        // checkMonth, which this cast relies on.
                        months[i] = (Boolean) vw.getTag();
                    }
                    mActivity.setMonths(months);
                    mActivity.hidePanel(4);
                }
            }
        });

        Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.hidePanel(4);
            }
        });
    }

    /**
     * Loops over all twelve buttons rather than only the given ones, so each call resets the whole
     * selection. For example, {5, 6, 7} leaves exactly indices 5 to 7 on. The array is copied into
     * a list only so that contains can be used.
     */
    private void checkMonths(Integer[] months) {

        List<Integer> monthsList = new ArrayList<Integer>(
                Arrays.asList(months));

        for (int i = 0; i < 12; i++) {
            ImageButton button = mMonthButtons.get(i);
            checkMonth(button, monthsList.contains(i));
        }
    }

    private void toggleMonth(ImageButton v) {
        // Reads the current Boolean tag and writes its negation, which flips both the image and
        // the tag.
        checkMonth(v, !(Boolean) v.getTag());
    }

    /**
     * The one place where a month's image and tag change together. Every path that sets a month
     * goes through here, so the two cannot drift apart.
     */
    private void checkMonth(ImageButton button, boolean check) {
        int res = check ? R.drawable.check_on : R.drawable.check_off;
        button.setImageResource(res);
        button.setTag(check);
    }

    public void setMonths(String _months) {

        String months = _months;
        // TextUtils.isEmpty treats null and "" alike, so either becomes twelve 'x' and clears
        // every month. Otherwise any character other than 'x' checks its month, so "xx1xxxxxxxxx"
        // turns on only index 2.
        if (TextUtils.isEmpty(_months)) {
            months = "xxxxxxxxxxxx";
        }
        
        for (int i = 0; i < months.length(); i++) {
            ImageButton btn = mMonthButtons.get(i);
            boolean on = months.charAt(i) != 'x';
            checkMonth(btn, on);
        }
    }
}
