/*
 * Polls an energy monitor every 15 seconds once the background service is bound. It shows the
 * current draw and today's and yesterday's use, either as kilowatt figures or as costs worked out
 * from the stored electricity rate. The polling runnable sends a state command, parses the
 * comma-separated reply into three fields and calls updateScreen, which redraws the text, the
 * segment gauges and the last-updated line. Tapping the main layout switches between the unit view
 * and the cost view. Polling starts in onServiceBound and is removed in onPause.
 */
package com.mimeren.lightwaverf.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.NetworkServiceListener;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.container.commands.DeviceCommand;
import com.mimeren.lightwaverf.container.commands.EnergyMonitorGetStateCommand;
import com.mimeren.lightwaverf.customViews.SegmentView;
import com.mimeren.lightwaverf.customViews.StatusBar;
import com.mimeren.lightwaverf.helpers.FormatHelper;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.mimeren.lightwaverf.model.Home;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnergyActivity extends BaseActivity {
	
	private float mRate;
	/**
	 * Draw in watts that fills the current-draw gauge; higher readings are clamped to a full
	 * gauge.
	 */
	private final float maxCurrent = 3000;
	/**
	 * Cost that fills the today and yesterday gauges, set to 25 times the rate. For example, a
	 * rate of 15 gives 375.
	 */
	private float maxToday;
	private TextView mLastUpdated;
	private SwipeRefreshLayout mSwipeRefreshWidget;
	private SegmentView kw_svw, today_svw, yesterday_svw;
	private TextView today1_txt, today2_txt, kw_lbl, today_lbl, yesterday_lbl, kw1_txt, kw2_txt, yesterday1_txt, yesterday2_txt;
	private LinearLayout kw_lyt, today_lyt, yesterday_lyt;
	private StatusBar mStatusBar;
	/**
	 * True shows kilowatt figures and false shows costs; each tap on the layout flips it.
	 */
	private boolean mDisplayUnits = true;
	/**
	 * Stays 0 until the first successful reply, and the last-updated line shows "never" while it
	 * is 0.
	 */
	private long mLastUpdatedTime;

	// 0-maxCurrent w
	private float mCurrent  = -1;

	// Wh
	private float mToday  = -1;

	// Wh
	private float mYesterday  = -1;
	
	/**
	 * Created with the activity, so the polling runnable runs on the UI thread and can touch views
	 * directly.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Forwards hub and network changes to the status bar, ignoring them while no status bar has
	 * been found.
	 */
	private NetworkServiceListener mNetworkListener = new NetworkServiceListener() {
		@Override
		public void onHubStateChange(boolean localHubAvailable) {
			if (mStatusBar != null) {
				mStatusBar.updateHubAvailability(localHubAvailable);
			}
		}

		@Override
		public void onNetworkStateChange(String currentSSID) {
			if (mStatusBar != null) {
				mStatusBar.updateHomeNetworkStatus(currentSSID);
			}
		}
	};
    /**
     * Each run sends one request and schedules the next run, whatever the result.
     */
    private Runnable mUpdateState = new Runnable() {

		@Override
		public void run() {
			// The refresh widget is used only as a busy spinner; it is cleared on success, on a
			// reply that does not match and on failure.
			mSwipeRefreshWidget.setRefreshing(true);
			sendCommand(new EnergyMonitorGetStateCommand(EnergyActivity.this, new DeviceCommand.CommandListener() {

				@Override
				public void onCommandSuccessful(DeviceCommand command) {
					mLastUpdatedTime = System.currentTimeMillis();
					String response;
					// UDP replies arrive as raw text, while other routes supply the text as the
					// parsed response.
					if (command.isExecutedViaUdp()) {
						response = command.getRawResponse();
					} else {
						response = (String) command.getCustomParsedResponse();
					}

					// Accepts an optional "?W=" prefix, four comma-separated digit fields and an
					// optional trailing semicolon. Field 2 is not used; an empty field reads as 0.
					Pattern p = Pattern.compile("^(?:\\?W=)?(\\d*),(\\d*),(\\d*),(\\d*);?$");
					Matcher m = p.matcher(response);
					// A reply that does not match leaves the previous readings and the screen
					// unchanged.
					if (m.find()) {
						// Prefixing "0" keeps the parse valid for any run of digits. For example,
						// "?W=350,0,4200,6100;" gives 350 W now, 4200 Wh today and 6100 Wh
						// yesterday.
						mCurrent = Float.parseFloat("0" + m.group(1));
						mToday = Float.parseFloat("0" + m.group(3));
						mYesterday = Float.parseFloat("0" + m.group(4));
						updateScreen();
					}
					mSwipeRefreshWidget.setRefreshing(false);
				}

				@Override
				public void onCommandFailure(int reason, DeviceCommand command) {
					mSwipeRefreshWidget.setRefreshing(false);
				}
			}));
	        // Reposts without waiting for the reply, so a slow request can overlap the next one.
	        mHandler.postDelayed(this, 15000);
		}

    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.energy_view);

		final View energy_lyt = findViewById(R.id.energy_lyt);
		energy_lyt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mDisplayUnits = !mDisplayUnits;
				updateScreen();
				ViewHelper.hideSoftKeyboard(v);
			}
		});
		
		mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshContainer);
		if (mSwipeRefreshWidget != null) {
			// Disabling the widget stops a pull gesture from starting a refresh, while
			// setRefreshing still shows the spinner.
			mSwipeRefreshWidget.setEnabled(false);
			mSwipeRefreshWidget.setColorSchemeResources(R.color.refresh_colour1,
					R.color.refresh_colour2, R.color.refresh_colour3,
					R.color.refresh_colour4);
		}
		mLastUpdated = (TextView)findViewById(R.id.lastUpdated);

		// One digital-style font from the assets is shared by all the numeric text views.
		final Typeface myTypeface = Typeface.createFromAsset(getAssets(), "digital.ttf");
		kw_lyt = (LinearLayout)findViewById(R.id.disk1_lyt);
		today_lyt = (LinearLayout)findViewById(R.id.perhour_lyt);
		yesterday_lyt = (LinearLayout)findViewById(R.id.today_lyt);
		today1_txt = (TextView) findViewById(R.id.disk2_txt);
		yesterday1_txt = (TextView) findViewById(R.id.disk3_txt);
		today1_txt.setTypeface(myTypeface);
		yesterday1_txt.setTypeface(myTypeface);
		kw_lbl = (TextView) findViewById(R.id.kw_lbl);
		today_lbl = (TextView) findViewById(R.id.perhour_lbl);
		yesterday_lbl = (TextView) findViewById(R.id.costtoday_lbl);
		
		kw1_txt = (TextView) findViewById(R.id.kw_txt);
		kw1_txt.setTypeface(myTypeface);
		kw2_txt = (TextView) findViewById(R.id.cph1_txt);
		kw2_txt.setTypeface(myTypeface);
		today2_txt = (TextView) findViewById(R.id.perhour_txt);
		today2_txt.setTypeface(myTypeface);
		TextView pence_lbl = (TextView) findViewById(R.id.pence_txt);
		pence_lbl.setTypeface(myTypeface);
		yesterday2_txt = (TextView) findViewById(R.id.costtoday_txt);
		yesterday2_txt.setTypeface(myTypeface);
	    
		
		kw_svw = (SegmentView) findViewById(R.id.segmentView1);
		today_svw = (SegmentView) findViewById(R.id.segmentView2);
		yesterday_svw = (SegmentView) findViewById(R.id.segmentView3);
		
		// Reading the rate before the first updateScreen lets the cost fields and gauge limits use
		// it at once.
		mRate = Home.getElecRate();
		maxToday = mRate * 25;
		updateScreen();

		mStatusBar = (StatusBar)findViewById(R.id.status_bar);
		Home.showHelp(R.string.help8, this);
    }
    
    
    /**
     * Derives the costs and gauge fractions from the latest readings and the rate, then shows the
     * views for the chosen mode. A value of -1 means no reading yet, and its text is left as it
     * is.
     */
    public void updateScreen() {
    	float current = mCurrent;
    	float today = mToday;
    	float yesterday = mYesterday;
    	
    	// A draw of 1500 W at a rate of 15 gives 1.5 × 15 = 22.5 per hour, and the gauge reads
    	// 1500/3000 = 0.5.
    	float pence = (current/1000) * mRate;
    	float kw 	= current/maxCurrent;
    	if (kw > 1) kw = 1;
    	
    	// 4200 Wh at a rate of 15 gives 63, which fills 63/375 = 0.168 of the today gauge.
    	float cost_today = (today/1000) * mRate;
    	float cost_today2 = cost_today/maxToday;
    	if (cost_today2 > 1) cost_today2 = 1;

    	float cost_yesterday = (yesterday/1000) * mRate;
    	float cost_yesterday2 = cost_yesterday/maxToday;
    	if (cost_yesterday2 > 1) cost_yesterday2 = 1;
    	
    	// Until a first reading arrives, the unit text views stay visible even in cost mode, while
    	// the labels still follow the mode.
    	boolean now = mDisplayUnits || current == -1;
    	kw1_txt.setVisibility(now ? View.VISIBLE: View.INVISIBLE);
    	kw_lyt.setVisibility(now ? View.INVISIBLE: View.VISIBLE);
    	today1_txt.setVisibility(now ? View.VISIBLE: View.INVISIBLE);
		today_lyt.setVisibility(now ? View.INVISIBLE: View.VISIBLE);
    	yesterday1_txt.setVisibility(now ? View.VISIBLE: View.INVISIBLE);
		yesterday_lyt.setVisibility(now ? View.INVISIBLE: View.VISIBLE);

    	if (mDisplayUnits) {
	    	kw_lbl.setText(R.string.kw_h);
	    	today_lbl.setText(R.string.kw_used_today);
	    	yesterday_lbl.setText(R.string.kw_used_yesterday);
    		if (kw1_txt != null && current != -1) kw1_txt.setText(String.format("%4.2f",current/1000));
    		if (today1_txt != null && today != -1)  today1_txt.setText(String.format("%3.2f",today/1000));
    		if (yesterday1_txt != null && yesterday != -1) yesterday1_txt.setText(String.format("%3.2f",yesterday/1000));
    		
    	} else {
	    	kw_lbl.setText(R.string.cost_per_hour);
	    	today_lbl.setText(R.string.cost_today);
			yesterday_lbl.setText(R.string.cost_yesterday);
			if (kw2_txt != null && current != -1) kw2_txt.setText(String.format("%4.1f",pence));
			if (today2_txt != null && today != -1)  today2_txt.setText(String.format("%3.1f",cost_today));
			// Yesterday's cost is shown divided by 100 with two decimals, so 91.5 becomes 0.92.
			if (yesterday2_txt != null && yesterday != -1) yesterday2_txt.setText(String.format("%3.2f",cost_yesterday/100));
		}
    	
    	if (kw_svw != null) kw_svw.setValue(kw);	
    	if (today_svw != null)  today_svw.setValue(cost_today2);
    	if (yesterday_svw != null) yesterday_svw.setValue(cost_yesterday2);

        String lastUpdated;
        // Also runs from onCreate, before any poll has finished.
        if (mLastUpdatedTime == 0) {
            lastUpdated = getString(R.string.last_updated_time, getString(R.string.never));
        } else {
            lastUpdated = getString(R.string.last_updated_time, FormatHelper.formatLastUpdated(this, mLastUpdatedTime, true));
        }
        mLastUpdated.setText(lastUpdated);
    }

	@Override
	public void onPause() {
		super.onPause();
		// Stops polling while the activity is not in the foreground.
		mHandler.removeCallbacks(mUpdateState);
	}
	@Override
	protected void onServiceBound() {
		super.onServiceBound();
		if (mStatusBar != null) {
			mStatusBar.updateHubAvailability(mService.useLocal());
			mStatusBar.updateHomeNetworkStatus(mService.getCurrentSSID());
		}
		registerNetworkListener(mNetworkListener);
		// Runs the first poll at once; later polls come from the runnable's own 15-second repost.
		mHandler.post(mUpdateState);
	}

	@Override
	public void onResume() {
		super.onResume();
		mRate = Home.getElecRate();
		// The rate may have changed while the activity was paused, so the cost values and gauge
		// limit are refreshed from the stored setting.
		maxToday = mRate * 25;
		if (isServiceBound() && mStatusBar != null) {
			mStatusBar.updateHubAvailability(mService.useLocal());
			mStatusBar.updateHomeNetworkStatus(mService.getCurrentSSID());
		}
	}

	@Override
	public Context getServiceBindableContext() {
		// When the activity is hosted inside a parent activity, the service is bound through the
		// parent.
		return (getParent() != null ? getParent() : this);
	}
}
