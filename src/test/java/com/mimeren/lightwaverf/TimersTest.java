/*
 * Robolectric tests that drive the Timers tab, the add-timer screen, the timer editor, an event's
 * schedule button, room deletion and dawn/dusk lookup, then check the rows on screen, the timer
 * list in Home and the commands that hub.received() records. Before each test, openHome writes the
 * house below to house.json, marks the user logged in, opens the main screen and waits until the
 * app's service can send. The hub answers run in real time, so each test polls with waitFor rather
 * than asserting right after a click. The private helpers turn rows and timer lists into strings
 * so the asserts can compare whole lists at once.
 */
package com.mimeren.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.EventActivity;
import com.mimeren.lightwaverf.activity.LEDActivity;
import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.TimerActivity;
import com.mimeren.lightwaverf.activity.TimerInitActivity;
import com.mimeren.lightwaverf.activity.TimersActivity;
import com.mimeren.lightwaverf.activity.ZonesActivity;
import com.mimeren.lightwaverf.customViews.EventDeviceView;
import com.mimeren.lightwaverf.model.DawnDusk;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.LTimer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.shredzone.commons.suncalc.SunTimes;

import java.io.FileOutputStream;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.WheelView;

/**
 * The Timers tab, adding a timer, the timer editor and dawn/dusk, against the hub and web
 * stand-ins. The stored home has a room with a dimmer and colour LEDs, three events and four
 * timers, kept in the hub's own timer form.
 */
public class TimersTest extends AppTestCase {
    /**
     * Written with single quotes for readability; openHome turns each into a double quote before
     * saving. Lamp is device id 0 and Strip id 1, and each timer command names them as D1 and D2.
     * Morning has id 3, so event ids are not packed. T3 is the only inactive timer, and the first
     * test expects its row to be the one with a tinted background.
     */
    private static final String HOUSE = "{'key':'','users':[],'address':{'line1':'','line2':'','city':'','postcode':'','country':'',"
            + "'geoLocation':{'lat':'','lon':''}},'config':{'version':1,'lat':'55.95','lon':'-3.19',"
            + "'unitPricing':{'elec':9,'gas':5,'impkwh':1000},'zones':[{'name':'Lounge','id':0,'moods':[],'devices':["
            + "{'id':0,'name':'Lamp','type':'light-dimmer','assumedState':0,'lastOnState':16,'isPaired':true},"
            + "{'id':1,'name':'Strip','type':'colour-leds','assumedState':0,'lastOnState':1,'isPaired':true}]}],"
            + "'events':[{'name':'Arrive Home','id':0,'actions':[]},{'name':'Leave Home','id':1,'actions':[]},"
            + "{'name':'Morning','id':3,'actions':[]}],'timers':["
            + timer("T1", "!R1D1FdP16,T07:00,Dmtwtfss", true) + "," + timer("T2", "!FqP\\\"Morning\\\",T96:01,Dmtwtfxx", true) + ","
            + timer("T3", "!R1D2F0,T23:00,Dxxxxxss", false) + "," + timer("T4", "!R1D1F0,T22:00,Dmtwtfss", true) + "],'profiles':[]}}";

    /**
     * Builds one stored timer whose cmd is the hub's full add command. For example, T1 becomes
     * !FiP"T1"=!R1D1FdP16,T07:00,Dmtwtfss once the escaped quotes are parsed. The when value is
     * the same for every timer.
     */
    private static String timer(String name, String items, boolean active) {
        return "{'when':'x','cmd':'!FiP\\\"" + name + "\\\"=" + items + "','active':" + active + "}";
    }

    /**
     * The main screen opened by openHome; later tests use it as the tab host and as the parent of
     * the Rooms screen.
     */
    private Activity main;

    @Before
    public void openHome() throws Exception {
        // The house must be on disk before the main activity is built, so that the app loads these
        // zones, events and timers rather than an empty home.
        try (FileOutputStream out = app.openFileOutput("house.json", 0)) {
            out.write(HOUSE.replace('\'', '"').getBytes("UTF-8"));
        }
        // Sets the logged-in flag so that opening the main activity leads to the tabs instead of
        // the login screen.
        app.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", true).commit();
        main = Robolectric.buildActivity(LightWaveRFActivity.class).setup().get();
        // Tests that click save or delete expect the hub to receive a command, and that can only
        // happen once the service is bound and ready to switch.
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());
    }

    @Test
    public void timersTabShowsTheTimersAndDeletesAndMovesThemUpInEditMode() throws Exception {
        TimersActivity tab = Robolectric.buildActivity(TimersActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) tab.findViewById(R.id.timers_lyt);
        assertEquals("[Lamp 45% at 07:00, Morning at 30 minutes before dawn , Strip OFF at 23:00, Lamp OFF at 22:00]", shown(rows));
        // The third row is T3, the inactive timer, which gets the tinted background; an active row
        // such as the first has none.
        assertEquals(0xffe2bfcb, ((ColorDrawable) rows.getChildAt(2).getBackground()).getColor());
        assertNull(rows.getChildAt(0).getBackground());

        tab.setEditMode(true);
        rows.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        waitFor(() -> hub.received().stream().anyMatch(r -> r.endsWith(",!FxP\"T1\"|Deleting Timer")));
        // The up button on the last visible row, T4, swaps it above T3, so the order goes from T2,
        // T3, T4 to T2, T4, T3. The assert on Home shows that the move changes the stored list,
        // not only the screen.
        rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.up_btn).performClick();
        assertEquals("[Morning at 30 minutes before dawn , Lamp OFF at 22:00, Strip OFF at 23:00]", shown(rows));
        assertEquals("[T2, T4, T3]", names(Home.getTimers()));
    }

    @Test
    public void addingATimerPicksOneEventOrOneDeviceWithItsSettingUpToTheLimit() throws Exception {
        TimersActivity tab = Robolectric.buildActivity(TimersActivity.class).setup().get();
        tab.addTimer();
        TimerInitActivity add = Robolectric.buildActivity(TimerInitActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        EventDeviceView morning = row(add, "Morning"), strip = row(add, "Strip");
        morning.findViewById(R.id.event_device_chk).performClick();
        strip.findViewById(R.id.event_device_chk).performClick();
        // Checking Strip after Morning unchecks Morning, because a timer runs one event or one
        // device.
        assertTrue(!morning.getCheck() && strip.getCheck());
        // the colour LEDs' colour comes from the colour screen
        strip.findViewById(R.id.event_device_colour_btn).performClick();
        Activity colours = Robolectric.buildActivity(LEDActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        colours.findViewById(R.id.led_btn03).performClick();
        // Confirms the colour chosen on the LED screen; the add screen's own menu item then saves
        // the new timer.
        shadowOf(colours).clickMenuItem(Menu.FIRST);
        shadowOf(add).clickMenuItem(Menu.FIRST);

        // The new timer is appended after the four stored ones, so it sits at index 4. Its
        // generated name, time and start date are read back from it because the test cannot
        // predict them.
        LTimer added = Home.getTimers().get(4);
        waitFor(() -> hub.received().stream().anyMatch(r -> r.endsWith(",!FiP\"" + added.name + "\"=!R1D2F*cP3,T" + added.time
                + ",S" + added.start_date + ",Dmtwtfss,Mjfmamjjasond")));
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(4, edit.getIntExtra("timerId", -1));
        assertTrue(edit.getBooleanExtra("edit", false));

        // 3 events and 29 timers make the limit of 32
        while (Home.getTimers().size() < 29) {
            // Blank timers pad the list from 5 to 29 entries. The loop stops exactly at 29 so
            // that, together with the 3 events, the count reaches the limit.
            Home.getTimers().add(new LTimer());
        }
        tab.addTimer();
        assertEquals(app.getString(R.string.message19), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void editingATimerSetsTimeDatesAndRepeatsAndSavingSendsIt() throws Exception {
        TimersActivity tab = Robolectric.buildActivity(TimersActivity.class).setup().get();
        ((ViewGroup) tab.findViewById(R.id.timers_lyt)).getChildAt(0).performClick();
        TimerActivity editor = Robolectric.buildActivity(TimerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The editor opens read-only; this menu action makes its buttons take effect.
        shadowOf(editor).clickMenuItem(R.id.action_edit);

        editor.findViewById(R.id.start_time_btn).performClick();
        View time = editor.findViewById(R.id.timer_time_view);
        time.findViewById(R.id.dawn_btn).performClick();
        ((WheelView) time.findViewById(R.id.hours)).setCurrentItem(2);
        time.findViewById(R.id.after_btn).performClick();
        time.findViewById(R.id.done_btn).performClick();
        assertEquals("60 minutes after dawn ", text(editor, R.id.time_txt));

        editor.findViewById(R.id.start_date_btn).performClick();
        View date = editor.findViewById(R.id.timer_date_view);
        ((WheelView) date.findViewById(R.id.date)).setCurrentItem(4);
        ((WheelView) date.findViewById(R.id.months)).setCurrentItem(2);
        ((WheelView) date.findViewById(R.id.years)).setCurrentItem(1);
        date.findViewById(R.id.done_btn).performClick();
        // The two-digit year after the current one, because the years wheel is set to item 1. For
        // example, in 2025 this gives 2026 − 1999 = 27.
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) - 1999;
        editor.findViewById(R.id.end_date_btn).performClick();
        ((WheelView) date.findViewById(R.id.years)).setCurrentItem(2);
        date.findViewById(R.id.done_btn).performClick();
        // An end date is first set and then deleted, so the dates line shows only the start date.
        editor.findViewById(R.id.end_date_btn).performClick();
        date.findViewById(R.id.delete_btn).performClick();
        assertEquals("From 05/03/" + nextYear, text(editor, R.id.dates_txt));

        editor.findViewById(R.id.set_days_btn).performClick();
        editor.findViewById(R.id.weekend_btn).performClick();
        editor.findViewById(R.id.timer_days_view).findViewById(R.id.done_btn).performClick();
        assertEquals("Sat, Sun", text(editor, R.id.days_txt));
        editor.findViewById(R.id.set_months_btn).performClick();
        editor.findViewById(R.id.winter_btn).performClick();
        editor.findViewById(R.id.timer_months_view).findViewById(R.id.done_btn).performClick();
        assertEquals("Jan, Feb, Dec", text(editor, R.id.months_txt));

        editor.findViewById(R.id.pause_btn).performClick();
        assertEquals(app.getString(R.string.activate), text(editor, R.id.pause_btn));
        // The first click pauses the timer and relabels the button Activate; the second click
        // makes it active again, so saving sends an add command rather than a delete.
        editor.findViewById(R.id.pause_btn).performClick();
        editor.findViewById(R.id.done_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The timer will run at 60 minutes after dawn  from 05/03/" + nextYear
                + ". It will repeat on Sat and Sun in Jan, Feb and Dec", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The expected command keeps T1's own device and level, with weekend days as Dxxxxxss and
        // the winter months as Mjfxxxxxxxxxd.
        waitFor(() -> hub.received().stream().anyMatch(r -> r.endsWith(",!FiP\"T1\"=!R1D1FdP16,T97:02,S05/03/" + nextYear + ",Dxxxxxss,Mjfxxxxxxxxxd")));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void anEventsTimerIsPausedOrDeletedFromTheEvent() throws Exception {
        Intent open = new Intent(app, EventActivity.class).putExtra("name", "Morning").putExtra("mode", EventActivity.CONTROL_EVENT);
        EventActivity event = Robolectric.buildActivity(EventActivity.class, open).setup().get();
        event.findViewById(R.id.schedule_btn).performClick();
        TimerActivity editor = Robolectric.buildActivity(TimerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The schedule button opens T2, the timer that runs Morning, and the editor shows T2's
        // stored T96:01 time.
        assertEquals("30 minutes before dawn ", text(editor, R.id.time_txt));
        // "after" keeps a dawn time at dawn
        shadowOf(editor).clickMenuItem(R.id.action_edit);
        editor.findViewById(R.id.start_time_btn).performClick();
        editor.findViewById(R.id.after_btn).performClick();
        editor.findViewById(R.id.timer_time_view).findViewById(R.id.done_btn).performClick();
        assertEquals("30 minutes after dawn ", text(editor, R.id.time_txt));
        // an inactive timer is deleted on the hub and kept paused
        editor.findViewById(R.id.pause_btn).performClick();
        // Saving while paused sends a delete to the hub but keeps the timer in Home, now inactive,
        // at its new 97:01 time.
        editor.findViewById(R.id.done_btn).performClick();
        waitFor(() -> hub.received().stream().anyMatch(r -> r.endsWith(",!FxP\"T2\"|Deleting Timer")));
        assertEquals("[T1, T2, T3, T4]", names(Home.getTimers()));
        assertEquals("07:00 true 97:01 false", Home.getTimers().get(0).time + " " + Home.getTimers().get(0).active
                + " " + Home.getTimers().get(1).time + " " + Home.getTimers().get(1).active);

        event.findViewById(R.id.schedule_btn).performClick();
        editor = Robolectric.buildActivity(TimerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        editor.findViewById(R.id.delete_btn).performClick();
        assertEquals("[T1, T3, T4]", names(Home.getTimers()));
        // The delete button removes T2 from Home at once, and the hub gets a second delete for the
        // same name.
        waitFor(() -> hub.received().stream().filter(r -> r.endsWith(",!FxP\"T2\"|Deleting Timer")).count() == 2);
        // the event has no timer now: its schedule opens a new one
        event.findViewById(R.id.schedule_btn).performClick();
        editor = Robolectric.buildActivity(TimerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // With no timer left for the event, the editor opens a new one, which has nothing to
        // delete.
        assertEquals(View.GONE, editor.findViewById(R.id.delete_btn).getVisibility());
    }

    @Test
    public void aTimerRunsAndDeletesAnEventNamedOver16CharactersByTheNameItIsStoredUnder() throws Exception {
        Home.addEventNamed("Holiday lights evening");
        Home.getEventNamed("Holiday lights evening").storeEvent();
        Intent open = new Intent(app, EventActivity.class).putExtra("name", "Holiday lights evening").putExtra("mode", EventActivity.CONTROL_EVENT);
        Robolectric.buildActivity(EventActivity.class, open).setup().get().findViewById(R.id.schedule_btn).performClick();
        TimerActivity editor = Robolectric.buildActivity(TimerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        editor.findViewById(R.id.done_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The name is over 16 characters, so the test does not spell out the name the hub knows
        // the event by. Instead it takes that name from the !FeP store command and checks that the
        // later run and delete commands reuse it unchanged.
        waitFor(() -> hub.received().stream().anyMatch(r -> r.contains("=!FqP")));
        String received = String.join("\n", hub.received());
        Matcher stored = Pattern.compile("!FeP(\"[^\"]*\")").matcher(received);
        assertTrue(stored.find());
        // the timer runs the event by the name it is stored under
        assertTrue(received, received.contains("=!FqP" + stored.group(1) + ","));
        // deleting the event deletes it on the hub by that name too
        Home.getEventNamed("Holiday lights evening").delete("Holiday lights evening");
        waitFor(() -> hub.received().stream().anyMatch(r -> r.contains("|Deleting event")));
        assertTrue(hub.received().toString(), hub.received().stream().anyMatch(r -> r.endsWith(",!FxP" + stored.group(1) + "|Deleting event")));
    }

    @Test
    public void theTimersTabDropsTheTimersOfAnEventDeletedInTheEventsTabAndAStaleRowOpensNothing() throws Exception {
        // a tab's screen has its own window: its views are found through the tab's view
        TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
        TabWidget tabs = host.getTabWidget();
        tabs.getChildTabViewAt(2).performClick();
        // The Morning row, T2's row, is kept from before the deletion so the test can click it
        // once it is stale.
        ViewGroup rows = (ViewGroup) host.getCurrentView().findViewById(R.id.timers_lyt);
        View morning = rows.getChildAt(1);
        // the Events tab: Edit, Morning's delete button, Done
        tabs.getChildTabViewAt(1).performClick();
        // The heading's left button toggles Events edit mode; the third list item is Morning, and
        // the second press leaves edit mode.
        main.findViewById(R.id.headingLeftButton).performClick();
        ViewGroup events = (ViewGroup) host.getCurrentView().findViewById(R.id.listItems);
        events.getChildAt(2).findViewById(R.id.delete_list_item_button).performClick();
        main.findViewById(R.id.headingLeftButton).performClick();
        waitFor(() -> names(Home.getTimers()).equals("[T1, T3, T4]"));
        // a row whose timer is no longer stored opens no editor
        morning.performClick();
        // Clicking the stale row looks up a timer that is no longer stored, so no editor opens.
        assertNull(shadowOf(app).getNextStartedActivity());
        tabs.getChildTabViewAt(2).performClick();
        // Returning to the tab rebuilds the rows without Morning's timer.
        assertEquals("[Lamp 45% at 07:00, Strip OFF at 23:00, Lamp OFF at 22:00]", shown(rows));
    }

    @Test
    public void dawnAndDuskComeFromTheWebWhenStaleAndTimersRunAtTheirOffset() throws Exception {
        ActivityController<ZonesActivity> rooms = Robolectric.buildActivity(ZonesActivity.class);
        // The parent must be set before setup so that the Rooms screen runs as a tab of the main
        // screen.
        shadowOf(rooms.get()).setParent(main);
        // nothing is stored yet, so the Rooms tab asks the web for today's times
        rooms.setup();
        waitFor(DawnDusk::checkDawnDusk);
        // The expected times are computed locally with suncalc at the house's stored latitude and
        // longitude, in the default zone's offset at this moment. The assert passes only if the
        // app stored the same minutes.
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
        SunTimes edinburgh = SunTimes.compute().timezone(zone).today().at(55.95, -3.19).execute();
        DateTimeFormatter hoursMinutes = DateTimeFormatter.ofPattern("HH:mm");
        assertEquals(edinburgh.getRise().format(hoursMinutes), DawnDusk.getDawn());
        assertEquals(edinburgh.getSet().format(hoursMinutes), DawnDusk.getDusk());

        // when a timer runs, as the app works it out to drop timers that are over
        Calendar dawn = Calendar.getInstance();
        // The expected date is a fixed day, but the hour and minute are today's sunrise. The test
        // therefore expects getCalendar to use the stored dawn on any date, plus the offset; here
        // T97:03 means 90 minutes after dawn.
        dawn.set(2027, Calendar.MARCH, 5, edinburgh.getRise().getHour(), edinburgh.getRise().getMinute(), 0);
        dawn.add(Calendar.MINUTE, 90);
        LTimer afterDawn = new LTimer("T5", null, "97:03", "05/03/27", null, "R1D1F1", "", "", true);
        assertEquals(String.format("%tF %<tR", dawn), String.format("%tF %<tR", afterDawn.getCalendar(false)));
        Calendar dusk = Calendar.getInstance();
        dusk.set(2027, Calendar.MARCH, 5, edinburgh.getSet().getHour(), edinburgh.getSet().getMinute(), 0);
        dusk.add(Calendar.MINUTE, -60);
        // Likewise, T98:02 is expected to fall 60 minutes before the stored dusk.
        LTimer beforeDusk = new LTimer("T6", null, "98:02", "05/03/27", null, "R1D1F1", "", "", true);
        assertEquals(String.format("%tF %<tR", dusk), String.format("%tF %<tR", beforeDusk.getCalendar(false)));
    }

    @Test
    public void deletingARoomDeletesItsTimersOnTheHubByTheirNames() throws Exception {
        // the stored timers' commands start with "!", as the hub keeps them
        Home.removeZone(Home.getZone("Lounge"));
        // Every timer that drives a Lounge device goes with the room; T2 survives because it runs
        // an event.
        waitFor(() -> Home.getTimers().size() == 1);
        assertEquals("[T2]", names(Home.getTimers()));
        for (String name : new String[] { "T1", "T3", "T4" }) {
            // A room delete uses the |Delete Timer suffix, unlike the |Deleting Timer sent from
            // the tab or the editor.
            waitFor(() -> hub.received().stream().anyMatch(r -> r.endsWith("FxP\"" + name + "\"|Delete Timer")));
        }
    }

    /**
     * Joins the name and details text of each visible row only, so rows hidden after a deletion
     * are left out.
     */
    private static String shown(ViewGroup rows) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE) {
                shown.add(((TextView) row.findViewById(R.id.name_txt)).getText() + " " + ((TextView) row.findViewById(R.id.details_txt)).getText());
            }
        }
        return shown.toString();
    }

    private static String names(List<LTimer> timers) {
        List<String> names = new ArrayList<>();
        for (LTimer timer : timers) {
            names.add(timer.name);
        }
        return names.toString();
    }

    /**
     * Finds the add screen's row by its label; if none matches, it fails with an AssertionError
     * that names the missing row.
     */
    private static EventDeviceView row(Activity add, String name) {
        ViewGroup rows = (ViewGroup) add.findViewById(R.id.options_lyt);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof EventDeviceView
                    && ((TextView) rows.getChildAt(i).findViewById(R.id.event_device_name)).getText().equals(name)) {
                return (EventDeviceView) rows.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
