/*
 * Edits one schedule, either a standalone timer picked by its index in Home's timer list or the
 * first timer of a named event, and writes it back when Done is pressed. onCreate builds a working
 * LTimer from the stored one, or a blank one when nothing is found, fills the four summary texts
 * and wires the buttons. The public setters setTime, setDate, clearDate, setDays and setMonths
 * change only that working timer and refresh the matching texts. On Done, mode, event and timerId
 * decide where the result goes and which command string is sent. Only one of the button bar and
 * the four editor panels is meant to be up at a time, and visiblePanel tracks which panel that is.
 */
package com.mimeren.lightwaverf.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.animation.SlideAnimation;
import com.mimeren.lightwaverf.container.commands.StringCommand;
import com.mimeren.lightwaverf.customViews.TimerDateView;
import com.mimeren.lightwaverf.customViews.TimerDaysView;
import com.mimeren.lightwaverf.customViews.TimerMonthsView;
import com.mimeren.lightwaverf.customViews.TimerTimeView;
import com.mimeren.lightwaverf.model.Event;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.LTimer;
import com.mimeren.lightwaverf.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class TimerActivity extends BaseActivity {
	public static final int NONE = 0;
	public static final int EVENT = 1;
	public static final int TIMER = 2;
	/**
	 * Stays NONE when neither the event nor the timer lookup yields a timer; NONE then means the
	 * working timer is blank and has no stored counterpart.
	 */
	private int mode = NONE;
	private TimerActivity activity;
	private LTimer timer;
	private Event event;
	private LinearLayout timer_buttons;
	private TimerTimeView timer_time_view;
	private TimerDaysView timer_days_view;
	private TimerDateView timer_date_view;
	private TimerMonthsView timer_months_view;
	private SlideAnimation buttons_anim;
	private SlideAnimation time_anim;
	private SlideAnimation days_anim;
	private SlideAnimation date_anim;
	private SlideAnimation months_anim;
	public static final int BUTTONS = 5;
	/**
	 * Panel ids held in visiblePanel while that editor is up, with NONE (0) when none is;
	 * hidePanel takes the same ids.
	 */
	public static final int TIME = 1;
	public static final int DATE = 2;
	public static final int DAYS = 3;
	public static final int MONTHS = 4;
	private int visiblePanel = NONE;
	public static final int START_DATE = 1;
	public static final int END_DATE = 2;
	/**
	 * Set by the start and end date buttons before the shared date panel opens; setDate and
	 * clearDate write start_date for START_DATE and end_date for any other value.
	 */
	private int dateMode;
	private TextView time_txt;
	private TextView dates_txt;
	private TextView days_txt;
	private TextView months_txt;
	/**
	 * Index into Home.getTimers(), read once in onCreate and used again on Done to find the stored
	 * timer to overwrite.
	 */
	private int timerId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_activity);		
		activity = this;
		Bundle extras = getIntent().getExtras();
		
		boolean edit = false;
		String eventName = extras.getString("eventName");
		
		// A non-empty eventName selects event mode; otherwise a standalone timer is edited, with
		// timerId read as 0 when the extra is absent, as Bundle.getInt does.
		if (eventName != null && !eventName.equals("")) {
			event = Home.getEventNamed(eventName);
			if (event != null && event.timers != null) {
				mode = EVENT;
				// Only the first of the event's timers is edited, through a separate LTimer
				// object; the stored timer only changes when Done calls copy on it.
				timer = new LTimer(event.timers.get(0));
			}
		} else {
			mode = TIMER;
			timerId = extras.getInt("timerId");
			if (Home.getTimers() != null) {
				timer = new LTimer(Home.getTimers().get(timerId));
			}
			this.setTitle(R.string.timer_details);
			edit = extras.getBoolean("edit");
		}
		// Reached when the event has no timers or the timer list is null; the blank timer can then
		// only be stored through the event branch of Done.
		if (timer == null) {
			mode = NONE;
			timer = new LTimer();
		}

		time_txt = (TextView) findViewById(R.id.time_txt);
		dates_txt = (TextView) findViewById(R.id.dates_txt);
		days_txt = (TextView) findViewById(R.id.days_txt);
		months_txt = (TextView) findViewById(R.id.months_txt);

		time_txt.setText(timer.getTimeString());
		dates_txt.setText(timer.getDatesString());
		days_txt.setText(timer.getDaysString());
		months_txt.setText(timer.getMonthsString());

		Button pause_btn = (Button) findViewById(R.id.pause_btn);
		pause_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips only the working copy's flag; nothing is stored or sent until Done.
				timer.active = !timer.active;
				if (timer.active) {
					((Button) v).setText(R.string.pause);
				} else {
					((Button) v).setText(R.string.activate);
				}

			}
		});
		if (timer.active) {
			pause_btn.setText(R.string.pause);
		} else {
			pause_btn.setText(R.string.activate);
		}

		Button done_btn = (Button) findViewById(R.id.done_btn);
		done_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// An active timer needs confirmation before its command is sent; an inactive one
				// is stored at once and the delete-style command is sent.
				if (timer.active) {
					// Ask for confirmation that we will set the timer on the
					// devices
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

					// set title
					alertDialogBuilder.setTitle(getResources().getString(R.string.warning));

					// The message30 template is filled by replacing #time#, #dates#, #not# and
					// #repeats#; for a non-repeating timer #not# becomes the not string plus a
					// space and #repeats# is removed.
					String str = getResources().getString(R.string.message30);

					str = str.replace("#time#", timer.getTimeString());
					str = str.replace("#dates#", timer.getDatesString().toLowerCase());

					if (timer.isRepeating()) {
						str = str.replace("#not#", "");
						// Gives the lower-cased on word, the long days text, the lower-cased in
						// word and the long months text, joined by single spaces.
						String repeats = String.format(
                                "%s %s %s %s",
                                getResources().getString(R.string.on).toLowerCase(),
                                timer.getDaysString(true),
                                getResources().getString(R.string.in).toLowerCase(),
                                timer.getMonthsString(true)); 
						
						str = str.replace("#repeats#",repeats);
					} else {
						str = str.replace("#not#", getResources().getString(R.string.not) + " ").replace("#repeats#", "");
					}
					alertDialogBuilder.setMessage(str);

					// set dialog message
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Standalone timer: the edited values are copied into the stored
							// LTimer in place, the command is sent, and then the whole list is
							// saved.
							if (mode == TIMER) {
								LTimer t = Home.getTimers().get(timerId);
								if (t != null) {
									t.copy(timer);
									if(timer.active){
										sendCommand(new StringCommand(activity,timer.getCommand(),null));
									} else {
										// Set to deleting in the future 
										String command = String.format("!FxP\"%s\"|Deleting Timer",timer.name);
										// The command is built from the timer's name alone.
										sendCommand(new StringCommand(activity,command,null));
									}
									Home.save();
								}
							} else if (event != null) {
								// No stored timer for this event yet: the working timer is tied to
								// the event by name and added to the list, and no command is sent
								// on this path.
								if(event.timers == null){
									timer.event_name = event.getName();
									Home.setTimerForEvent(event.getName(), timer);
									Home.addTimer(timer);
								} else {
									// Update the event with the changed time
									Home.setTimerForEvent(event.getName(), timer);
									// Overwrite the timer, just send the new timer command
									sendCommand(new StringCommand(activity,timer.getCommand(),null));
								}								
							}
							// The editor closes only from the OK handler, after the chosen branch
							// has run.
							finish();
						}
					});
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					// show it
					alertDialog.show();
					
				} else {
					// An event's timer is its own; a new event timer has nothing stored to pause.
					LTimer t = (mode == TIMER) ? Home.getTimers().get(timerId) : (mode == EVENT) ? event.timers.get(0) : timer;
					// copy writes the working values into the stored timer; in NONE mode t is the
					// working timer itself.
					t.copy(timer);
					// Set to deleting in the future 
					String command = String.format("!FxP\"%s\"|Deleting Timer",timer.name);
					// Sent on every inactive Done, whatever the mode.
					sendCommand(new StringCommand(activity,command,null));
					Home.save();
					finish();
				}
			}
		});

		Button delete_btn = (Button) findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (event != null) {
					// The delete button is only visible when the event has timers, so remove(0) has
					// an element. An emptied list is set back to null, because the Done path tests
					// event.timers == null to tell a new event timer from an existing one.
					Home.deleteTimer(event.timers.remove(0));
					if(event.timers.size() == 0){
						event.timers = null;
					}
				}

				finish();
			}
		});
		if (event != null && event.timers != null) {
			delete_btn.setVisibility(View.VISIBLE);
		} else {
			delete_btn.setVisibility(View.GONE);
		}

		timer_buttons = (LinearLayout) findViewById(R.id.timer_buttons_view);
		buttons_anim = new SlideAnimation(timer_buttons, activity, 1000);
		// edit is only read in TIMER mode, so the bar opens at start only for a standalone timer
		// launched with edit set to true.
		if (edit) {
			timer_buttons.setVisibility(View.VISIBLE);
			// start(IN_UP, false) follows every setVisibility(VISIBLE) in this class, and start(OUT_DOWN,
			// true) is used when a panel is dismissed.
			buttons_anim.start(SlideAnimation.IN_UP, false);
		} else {
			timer_buttons.setVisibility(View.GONE);
		}
		// These listeners use panel views and animations assigned further down; that works because
		// they only run on click, after onCreate has returned.
		Button start_time_btn = (Button) timer_buttons.findViewById(R.id.start_time_btn);
		start_time_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Set Start Time");
				// Each panel button shows its panel, loads the working timer's current value into
				// it, slides it in, slides the bar out and records the panel in visiblePanel.
				timer_time_view.setVisibility(View.VISIBLE);
				timer_time_view.setTime(timer.time);
				time_anim.start(SlideAnimation.IN_UP, false);
				buttons_anim.start(SlideAnimation.OUT_DOWN, true);
				visiblePanel = TIME;
			}
		});
		Button start_date_btn = (Button) timer_buttons.findViewById(R.id.start_date_btn);
		start_date_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Set Start Date");
				timer_date_view.setVisibility(View.VISIBLE);
				timer_date_view.setDate(timer.start_date);
				date_anim.start(SlideAnimation.IN_UP, false);
				buttons_anim.start(SlideAnimation.OUT_DOWN, true);
				// The date panel serves both dates; dateMode tells setDate and clearDate which
				// field it edits.
				dateMode = START_DATE;
				visiblePanel = DATE;
			}
		});
		Button end_date_btn = (Button) timer_buttons.findViewById(R.id.end_date_btn);
		end_date_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Set End Date");
				timer_date_view.setVisibility(View.VISIBLE);
				timer_date_view.setDate(timer.end_date);
				date_anim.start(SlideAnimation.IN_UP, false);
				buttons_anim.start(SlideAnimation.OUT_DOWN, true);
				dateMode = END_DATE;
				visiblePanel = DATE;
			}
		});
		Button set_days_btn = (Button) timer_buttons.findViewById(R.id.set_days_btn);
		set_days_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Set Days");
				timer_days_view.setVisibility(View.VISIBLE);
				timer_days_view.setDays(timer.days);
				days_anim.start(SlideAnimation.IN_UP, false);
				buttons_anim.start(SlideAnimation.OUT_DOWN, true);
				visiblePanel = DAYS;
			}
		});
		Button set_months_btn = (Button) timer_buttons.findViewById(R.id.set_months_btn);
		set_months_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Set Months");
				timer_months_view.setVisibility(View.VISIBLE);
				timer_months_view.setMonths(timer.months);
				months_anim.start(SlideAnimation.IN_UP, false);
				buttons_anim.start(SlideAnimation.OUT_DOWN, true);
				visiblePanel = MONTHS;
			}
		});
		Button cancel_btn = (Button) timer_buttons.findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Cancel");
				// Leaves visiblePanel alone, which is already NONE whenever the bar is showing.
				buttons_anim.start(SlideAnimation.OUT_DOWN, true);
			}
		});

		timer_time_view = (TimerTimeView) findViewById(R.id.timer_time_view);
		timer_time_view.setVisibility(View.GONE);
		time_anim = new SlideAnimation(timer_time_view, activity, 1000);
		
		timer_days_view = (TimerDaysView) findViewById(R.id.timer_days_view);
		timer_days_view.setVisibility(View.GONE);
		days_anim = new SlideAnimation(timer_days_view, activity, 1000);
		
		timer_months_view = (TimerMonthsView) findViewById(R.id.timer_months_view);
		timer_months_view.setVisibility(View.GONE);
		months_anim = new SlideAnimation(timer_months_view, activity, 1000);
		
		timer_date_view = (TimerDateView) findViewById(R.id.timer_date_view);
		timer_date_view.setVisibility(View.GONE);
		date_anim = new SlideAnimation(timer_date_view, activity, 1000);
	}

	private static final int MENU_DONE = Menu.FIRST;
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Edit reopens the button bar over whatever panel is up.
		MenuItem item = menu.add(0,R.id.action_edit, 0, R.string.edit).setIcon(R.drawable.ic_action_content_edit);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case R.id.action_edit:
			editClicked();
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}

	/**
	 * Shows the bar first, then slides out any open panel and clears visiblePanel.
	 */
	private void editClicked() {
		timer_buttons.setVisibility(View.VISIBLE);
		buttons_anim.start(SlideAnimation.IN_UP, false);
		hideOtherPanels();
	}

	
	/**
	 * visiblePanel names the one open panel; NONE matches no case, so only the reset happens.
	 */
	private void hideOtherPanels() {
		switch (visiblePanel) {
		case TIME:
			time_anim.start(SlideAnimation.OUT_DOWN, true);
			break;		
		case DATE:
			date_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		case DAYS:
			days_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		case MONTHS:
			months_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		}
		visiblePanel = NONE;
	}
	/**
	 * Unlike hideOtherPanels, takes the panel id from the caller and always brings the button bar
	 * back.
	 */
	public void hidePanel(int panel) {
		switch (panel) {
		case TIME:
			time_anim.start(SlideAnimation.OUT_DOWN, true);
			break;		
		case DATE:
			date_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		case DAYS:
			days_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		case MONTHS:
			months_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		}
		buttons_anim.start(SlideAnimation.IN_UP, false);
		visiblePanel = NONE;
	}

	/**
	 * selected is indexed from Monday, and each entry adds one mask character: its letter from
	 * mtwtfss when set, x otherwise, so more than 7 entries would run past mtwtfss. Example:
	 * Monday and Friday give mask mxxxfxx, count 5, and the day_0 and day_4 strings joined by a
	 * comma. count tallies unselected days: 7 stores an empty days string and shows
	 * no_repeating_days, while 0 shows every_day.
	 */
	public void setDays(boolean[] selected) {
		String days = "";
		String dbg = "";
		String mask = "";
		String mtwtfss = "mtwtfss";
		int count = 0;
		for (int i = 0; i < selected.length; i++) {
			if(i > 0){
				dbg += String.format(", %b", selected[i]);
			} else {
				dbg += String.format("%b", selected[i]);				
			}
			if (selected[i] == false) {
				mask += "x";
				count++;
			} else {
				// weekday names are consecutive string resources, starting with Monday
				if (days.equals("")) {
					days = getString(R.string.day_0 + i);
				} else {
					days += ", " + getString(R.string.day_0 + i);
				}
				mask += mtwtfss.charAt(i);
			}
		}
		Log.d("setDays %s %s", dbg, mtwtfss);
		
		if (count == 7) {
			days = getResources().getString(R.string.no_repeating_days);
		}
		if (count == 0) {
			days = getResources().getString(R.string.every_day);
		}
		
		timer.days = (count == 7) ? "" : mask;
		days_txt.setText(days);

	}

	/**
	 * selected is indexed from January as Calendar month 0. Shown names use the default locale,
	 * while mask letters come from UK short names, so the stored mask does not follow the device
	 * language. Example: January and March give mask jxmxxxxxxxxx and their two short names joined
	 * by a comma. No selection stores an empty months string; all 12 show every_month.
	 */
	public void setMonths(boolean[] selected) {
		String mask = "";
		Calendar c = new GregorianCalendar();
		// On the 1st, so that no month rolls over into the next one
		c.set(Calendar.DAY_OF_MONTH, 1);
		List<String> months = new ArrayList<String>();
		
		for (int i = 0; i < selected.length; i++) {
				c.set(Calendar.MONTH, i);
				String monthName = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
				if(selected[i]){
					months.add(monthName);
				}
				mask += (selected[i]) ? c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.UK).toLowerCase().charAt(0) : "x";
		}
		
		if (months.isEmpty()) {
			months_txt.setText(R.string.no_repeating_months);
		} else if (months.size() == 12) {
			months_txt.setText(R.string.every_month);
		} else {
			months_txt.setText(StringUtils.join(months, ", "));
		}
		timer.months = months.isEmpty() ? "" : mask;
	}

	/**
	 * Stores the time string as given; the summary is shown through getTimeString.
	 */
	public void setTime(String time) {
		Log.d("setTime " + time);
		
		timer.time = time;
		time_txt.setText(timer.getTimeString());
	}
	/**
	 * Clears the date the panel was opened for, then refreshes the dates, days and months texts as
	 * setDate does.
	 */
	public void clearDate() {
		if (dateMode == START_DATE) {
			timer.start_date = null;
		} else {
			timer.end_date = null;
		}

		dates_txt.setText(timer.getDatesString());
		days_txt.setText(timer.getDaysString());
		months_txt.setText(timer.getMonthsString());
	}
	public void setDate(int date, int month, int year) {
		// Day and month are each raised by one before padding to two digits; date 4, month 0, year
		// 2024 gives 05/01/2024, since %02d pads but never cuts the year.
		String dateStr = String.format("%02d/%02d/%02d", date + 1, month + 1, year);
		
		Log.d("setDate " + dateStr);
		if (dateMode == START_DATE) {
			timer.start_date = dateStr;
		} else {
			timer.end_date = dateStr;
		}

		dates_txt.setText(timer.getDatesString());
		days_txt.setText(timer.getDaysString());
		months_txt.setText(timer.getMonthsString());
	}
}
