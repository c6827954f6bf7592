/*
 * Date-picker panel for the timer screen, with cyclic day, month and two-digit year wheels and
 * delete, done and cancel buttons. setDate loads a DD/MM/YY string into the wheels. The buttons
 * report to the hosting TimerActivity, which clears or sets the date and is asked to hide the
 * panel.
 */
package com.mimeren.lightwaverf.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.TimerActivity;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimerDateView extends RelativeLayout {

	private static final String TAG = "TimerDateView";

	private TimerActivity delegate;
	private WheelView date_whl;
	private WheelView month_whl;
	private WheelView year_whl;
	private TimerDaysView me;
	int year;

	public TimerDateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
	}

	public TimerDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
	}

	public TimerDateView(Context context) {
		super(context);
		inflate(context);
	}

	private void inflate(Context context) {
		// The context must be a TimerActivity, or this cast throws.
		delegate = (TimerActivity) context;
		// Inflate the layout file.
		View.inflate(context, R.layout.set_date_view, this);

		date_whl = (WheelView) findViewById(R.id.date);
		// Days always run 1 to 31 whatever the month, so a wheel index is the day minus one.
		date_whl.setViewAdapter(new NumericWheelAdapter(context, 1, 31, "%02d"));
		date_whl.setCyclic(true);
		String months[] = new String[] { "January", "February", "March", "April", "May", "June",
				"July", "August", "September", "October", "November", "December" };
		month_whl = (WheelView) findViewById(R.id.months);
		month_whl.setViewAdapter(new ArrayWheelAdapter<String>(context, months));
		month_whl.setCyclic(true);

		// Calculate current year.
		Calendar c = Calendar.getInstance();
		// The year is kept as an offset from 2000, and the wheel spans it plus five more, so index
		// 0 is the current two-digit year.
		year = c.get(Calendar.YEAR) - 2000;
		year_whl = (WheelView) findViewById(R.id.years);
		year_whl.setViewAdapter(new NumericWheelAdapter(context, year, year + 5, "%02d"));
		year_whl.setCyclic(true);

		// Assign delete, done and cancel buttons.
		Button delete_btn = (Button) findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "Done pressed " + delegate);
				if (delegate != null) {
					delegate.clearDate();
					delegate.hidePanel(2);
				}
			}
		});
		Button done_btn = (Button) findViewById(R.id.done_btn);
		done_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "Done pressed " + delegate);
				if (delegate != null) {
					// Day and month are passed as zero-based wheel indexes; the year index plus
					// the base gives the two-digit year, so index 2 gives year + 2.
					delegate.setDate(date_whl.getCurrentItem(), month_whl.getCurrentItem(), year_whl.getCurrentItem() + year);
					delegate.hidePanel(2);
				}
			}
		});
		Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "Cancel pressed " + delegate);
				if (delegate != null) {
					delegate.hidePanel(2);
				}
			}
		});
	}
	
	/**
	 * @param dateStr
	 *            DD/MM/YY
	 */
	public void setDate(String dateStr) {
		// Get the delete button so that the visibility can be set.
		Button delete_btn = (Button) findViewById(R.id.delete_btn);
		
		if( dateStr == null || dateStr.equals( "" ) ){
			// The default is now.
			Calendar c = Calendar.getInstance();
			// With no date, the wheels show today's day and month and the current year, and delete
			// is hidden because there is nothing to clear.
			date_whl.setCurrentItem( c.get( Calendar.DAY_OF_MONTH )-1 );
			month_whl.setCurrentItem( c.get( Calendar.MONTH ) );
			year_whl.setCurrentItem( 0 );
			delete_btn.setVisibility(View.GONE);
		}else {
			String tokens[] = dateStr.split( "/" );
			// A string without exactly three parts leaves the wheels and the delete button as they
			// were; a non-numeric part makes parseInt throw.
			if( tokens.length == 3 ){
				int dateID = Integer.parseInt( tokens[0] )-1;
				int monthID = Integer.parseInt( tokens[1] )-1;
				// Each part becomes an index: day 5 and month 3 select indexes 4 and 2, and a year
				// of year + 1 selects index 1.
				int yearID = Integer.parseInt( tokens[2] )-year;
				date_whl.setCurrentItem( dateID );
				month_whl.setCurrentItem( monthID );
				year_whl.setCurrentItem( yearID );
				delete_btn.setVisibility(View.VISIBLE);
			}
		}
		
	}
}
