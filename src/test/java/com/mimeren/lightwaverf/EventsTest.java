/*
 * Robolectric tests that drive the Events screens through clicks, wheels and menu items, and check
 * both what the screens show and the commands the hub receives. openHouse runs before each test
 * and stores a Lounge room with three devices, the two mandatory events and an Evening event, so
 * every test starts from the same house; tests read it back through Home. Screens launch each
 * other by intents, so a test builds the next activity from the intent the previous one started.
 * Commands reach the hub on other threads, so checks on them go through waitFor with sent or
 * sentMatching.
 */
package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.EventActionsActivity;
import com.mimeren.lightwaverf.activity.EventActivity;
import com.mimeren.lightwaverf.activity.EventDevicesActivity;
import com.mimeren.lightwaverf.activity.EventsActivity;
import com.mimeren.lightwaverf.activity.LEDActivity;
import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.TimerActivity;
import com.mimeren.lightwaverf.customViews.EventActionView;
import com.mimeren.lightwaverf.customViews.EventDeviceView;
import com.mimeren.lightwaverf.model.Action;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.Zone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import kankan.wheel.widget.WheelView;

/**
 * The Events tab and its screens as a user works them, against the hub stand-in on loopback:
 * adding, editing, running and scheduling events, their actions and delays, and the colour of a
 * colour-LED action.
 */
public class EventsTest extends AppTestCase {
    /**
     * The Lounge zone as stored by openHouse, used to build actions from its devices by name.
     */
    private Zone lounge;

    @Before
    public void openHouse() throws Exception {
        // the main screen sets up Home; a room with a dimmer, a socket and colour LEDs, the two
        // mandatory events, and "Evening": Lamp to level 16, then Fan on and a 5 s wait
        Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        Home.addZone("Lounge");
        Home.addDeviceToZone("Lounge", 0, "Lamp");
        Home.addDeviceToZone("Lounge", 1, "Fan");
        Home.addDeviceToZone("Lounge", 4, "Strip");
        // Adds Arrive home and Leave home ahead of Evening, so Evening is row 2 in the lists.
        Home.checkMandatoryEvents();
        Home.addEventNamed("Evening");
        lounge = Home.getZoneNamed("Lounge");
        // Fan's action carries a 5 s time, which the actions screen shows as a separate Delay row
        // after it.
        Home.getEventNamed("Evening").setActions(new ArrayList<>(Arrays.asList(
                new Action(lounge.getDeviceNamed("Lamp"), 16), new Action(lounge.getDeviceNamed("Fan"), 1, "00:00:05"))));
        // Saved so that screens built afterwards load this house.
        Home.save();
    }

    @Test
    public void addedEventIsStoredOnTheHubAndLoadedAfterARestart() throws Exception {
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        // Add asks for the name, then for the devices with their settings
        events.addEvent();
        // The name prompt is the latest AlertDialog shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.deviceName)).setText("Dinner");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive click start the devices screen, whose intent is taken next.
        shadowOf(getMainLooper()).idle();
        EventDevicesActivity devices = Robolectric.buildActivity(EventDevicesActivity.class,
                shadowOf(events).getNextStartedActivity()).setup().get();
        EventDeviceView lamp = deviceRow(devices, "Lamp");
        lamp.findViewById(R.id.event_device_chk).performClick();
        // The Lamp row is ticked and set on; its action shows as 45% and is stored with level 16,
        // like Evening's lamp.
        lamp.findViewById(R.id.event_device_on_rb).performClick();
        // the colour LEDs get their colour from the LED screen in event mode
        EventDeviceView strip = deviceRow(devices, "Strip");
        strip.findViewById(R.id.event_device_chk).performClick();
        // The colour button starts LEDActivity, which is built from the intent the devices screen
        // started.
        strip.findViewById(R.id.event_device_colour_btn).performClick();
        LEDActivity led = Robolectric.buildActivity(LEDActivity.class, shadowOf(devices).getNextStartedActivity()).setup().get();
        led.findViewById(R.id.led_btn05).performClick();
        // Menu.FIRST on the LED screen returns the colour picked.
        shadowOf(led).clickMenuItem(Menu.FIRST);
        // Confirming the picks makes the events screen start the actions screen, which is why the
        // next intent is taken from events.
        shadowOf(devices).clickMenuItem(Menu.FIRST);

        // then the actions screen, whose Done stores the event on the hub
        EventActionsActivity actions = Robolectric.buildActivity(EventActionsActivity.class,
                shadowOf(events).getNextStartedActivity()).setup().get();
        // One row per ticked device, in list order.
        assertEquals(Arrays.asList("Lamp|45%", "Strip|Colour"), actionRows(actions));
        shadowOf(actions).clickMenuItem(Menu.FIRST);
        // Both actions are stored with the time 00:00:00 because no delay follows either.
        waitFor(() -> sent("!FeP\"Dinner\"=!R1D1FdP16,00:00:00,!R1D3F*cP5,00:00:00"));
        // Dinner is appended after the mandatory events and Evening.
        assertEquals(Arrays.asList("Arrive home", "Leave home", "Evening", "Dinner"), rowNames(events));

        // a restart reads the house back from storage
        Home.clearHouse();
        // clearHouse above empties Home in memory; setting up the main screen loads it back, and
        // toString on the actions gives their command forms.
        Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        assertEquals("[R1D1FdP16, R1D3F*cP5]", Home.getEventNamed("Dinner").getActions().toString());
    }

    @Test
    public void eventListIsEditedAndRunningEventsAreStopped() throws Exception {
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        // the main screen marks an event whose command the hub refused
        events.setEventError(Home.getEventNamed("Evening"));
        // Row 2 is Evening; its name view turns Pink.
        assertEquals(app.getResources().getColor(R.color.Pink),
                ((ColorDrawable) rows(events).get(2).findViewById(R.id.item_name_view).getBackground()).getColor());
        // Stop sends FcP"*" to the hub.
        events.findViewById(R.id.stop_btn).performClick();
        waitFor(() -> sent("!FcP\"*\""));

        // edit mode: Arrive home can't be deleted; Evening moves up and is renamed Night
        events.setEditMode(true);
        // Row 0 is Arrive home, whose delete is refused with a message.
        rows(events).get(0).findViewById(R.id.delete_list_item_button).performClick();
        assertTrue(Home.shownMessage(R.string.home_away_delete_error));
        // Evening moves from row 2 to row 1, which is then renamed.
        rows(events).get(2).findViewById(R.id.move_list_item_up_button).performClick();
        ((TextView) rows(events).get(1).findViewById(R.id.item_edit_view)).setText("Night");
        // Leaving edit mode applies the order and the rename, both on screen and in the stored
        // configuration.
        events.setEditMode(false);
        assertEquals(Arrays.asList("Arrive home", "Night", "Leave home"), rowNames(events));
        assertEquals(Arrays.asList("Arrive home", "Night", "Leave home"), storedEventNames());
        // the hub's copy goes under the old name and is stored under the new one
        waitFor(() -> sent("!FxP\"Evening\"|Deleting event") && sent("!FeP\"Night\"=!R1D1FdP16,00:00:00,!R1D2F1,00:00:05"));

        // in one edit Night is deleted and Brunch, below it, is renamed Late brunch
        Home.addEventNamed("Brunch");
        // The rows are rebuilt with Brunch last: Arrive home, Night, Leave home, Brunch.
        events.recreateList();
        events.setEditMode(true);
        // Deleting Night hides its row as GONE but keeps it among the children, so Brunch keeps
        // index 3 on the next line.
        rows(events).get(1).findViewById(R.id.delete_list_item_button).performClick();
        assertEquals(View.GONE, rows(events).get(1).getVisibility());
        ((TextView) rows(events).get(3).findViewById(R.id.item_edit_view)).setText("Late brunch");
        // A single exit from edit mode applies both the delete and the rename.
        events.setEditMode(false);
        assertEquals(Arrays.asList("Arrive home", "Leave home", "Late brunch"), storedEventNames());
        // Night is deleted on the hub and Late brunch is stored as a new event.
        waitFor(() -> sent("!FxP\"Night\"|Deleting event") && sent("!FeP\"Late brunch\"="));

        // a cancelled add leaves edit mode: a row opens its event to run
        events.setEditMode(true);
        // cancelAdd leaves edit mode, so the tap below opens the event instead of editing it.
        events.cancelAdd();
        rows(events).get(0).performClick();
        // The event opens in CONTROL_EVENT mode.
        assertEquals(EventActivity.CONTROL_EVENT, shadowOf(events).getNextStartedActivity().getIntExtra("mode", 0));
    }

    @Test
    public void actionsAndDelaysAreEditedAndTheEventIsStored() throws Exception {
        ActivityController<EventActivity> event = Robolectric.buildActivity(EventActivity.class, eventIntent("Evening")).setup();
        event.get().findViewById(R.id.actions_btn).performClick();
        // The actions screen is built from the intent the event screen started.
        EventActionsActivity actions = Robolectric.buildActivity(EventActionsActivity.class,
                shadowOf(event.get()).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Lamp|45%", "Fan|ON", "Delay|00:00:05"), actionRows(actions));
        // a fixed delay is at least 3 s; a random one waits up to the time chosen
        addDelay(actions, 0, 2, R.id.done_btn);
        // A 2 s fixed delay brings up the minimum message and is added as 3 s, as the row list
        // below shows.
        assertTrue(Home.shownMessage(R.string.error_delay_minimum));
        // A random delay of 10 min shows as "up to 00:10:00".
        addDelay(actions, 10, 0, R.id.random_btn);
        assertEquals(Arrays.asList("Lamp|45%", "Fan|ON", "Delay|00:00:05", "Delay|00:00:03", "Delay|up to 00:10:00"),
                actionRows(actions));

        // edit mode: the 3 s delay becomes 1 min, Fan moves up, the 5 s delay goes, a new name
        actions.findViewById(R.id.edit_btn).performClick();
        // Row 3 is the 3 s delay; the wheels set it to 0 h 1 min 0 s.
        actionViews(actions).get(3).findViewById(R.id.setdelay_btn).performClick();
        setWheels(actions, 0, 1, 0);
        actions.findViewById(R.id.delay_time_view).findViewById(R.id.done_btn).performClick();
        // Fan moves from row 1 to row 0, giving Fan, Lamp, 5 s delay, 1 min delay, random delay.
        actionViews(actions).get(1).findViewById(R.id.up_btn).performClick();
        // Row 2 is now the 5 s delay.
        actionViews(actions).get(2).findViewById(R.id.delete_btn).performClick();
        ((TextView) actions.findViewById(R.id.name_txt)).setText("Late");
        // Done merges the adjacent delays
        actions.findViewById(R.id.edit_btn).performClick();
        // The remaining 1 min and up to 10 min delays are adjacent and merge into one random delay
        // of up to 11 min.
        assertEquals(Arrays.asList("Fan|ON", "Lamp|45%", "Delay|up to 00:11:00"), actionRows(actions));

        // Done stores the event and finishes the screen.
        shadowOf(actions).clickMenuItem(Menu.FIRST);
        assertTrue(actions.isFinishing());
        // The old name is deleted and the new one stored; Fan now has time 00:00:00, and the
        // merged delay is attached to Lamp with an r before its time.
        waitFor(() -> sent("!FxP\"Evening\"|Deleting event") && sent("!FeP\"Late\"=!R1D2F1,00:00:00,!R1D1FdP16,r00:11:00"));
        assertEquals(Arrays.asList("Arrive home", "Leave home", "Late"), storedEventNames());
        // back on the event's screen, its actions open under the new name
        event.pause().resume();
        event.get().findViewById(R.id.actions_btn).performClick();
        assertEquals("Late", shadowOf(event.get()).getNextStartedActivity().getStringExtra("eventName"));
    }

    @Test
    public void anEventHoldsAtMostTenActions() throws Exception {
        // Eight Fan actions whose values alternate 0, 1, 0, 1 and so on.
        ArrayList<Action> eight = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            eight.add(new Action(lounge.getDeviceNamed("Fan"), i % 2));
        }
        Home.getEventNamed("Evening").setActions(eight);
        // The actions screen is opened straight into EDITING mode.
        EventActionsActivity actions = Robolectric.buildActivity(EventActionsActivity.class, new Intent(app, EventActionsActivity.class)
                .putExtra("eventName", "Evening").putExtra("mode", EventActionsActivity.EDITING)).setup().get();
        // Action adds the devices picked: four rows make twelve, which Done refuses
        actions.findViewById(R.id.action_btn).performClick();
        EventDevicesActivity devices = Robolectric.buildActivity(EventDevicesActivity.class,
                shadowOf(actions).getNextStartedActivity()).setup().get();
        // Four rows are ticked, All off among them.
        for (String name : Arrays.asList("All off", "Lamp", "Fan", "Strip")) {
            deviceRow(devices, name).findViewById(R.id.event_device_chk).performClick();
        }
        shadowOf(devices).clickMenuItem(Menu.FIRST);
        // Eight plus four makes 12 rows, over the limit of ten: the message shows, Action is
        // hidden and Done is refused.
        assertEquals(12, actionViews(actions).size());
        assertTrue(Home.shownMessage(R.string.error_actions_limit));
        assertEquals(View.INVISIBLE, actions.findViewById(R.id.action_btn).getVisibility());
        shadowOf(actions).clickMenuItem(Menu.FIRST);
        // Not finishing means the event was not stored.
        assertFalse(actions.isFinishing());

        // at ten it is stored, and no more can be added
        actions.findViewById(R.id.edit_btn).performClick();
        // Deleting row 0 twice removes the first pair of Fan actions (0 and 1), leaving ten.
        actionViews(actions).get(0).findViewById(R.id.delete_btn).performClick();
        actionViews(actions).get(0).findViewById(R.id.delete_btn).performClick();
        actions.findViewById(R.id.edit_btn).performClick();
        // At exactly ten, Action stays hidden.
        assertEquals(View.INVISIBLE, actions.findViewById(R.id.action_btn).getVisibility());
        shadowOf(actions).clickMenuItem(Menu.FIRST);
        assertTrue(actions.isFinishing());
        // Stored order: the six remaining Fan actions as three 0/1 pairs, then the four picks in
        // the order they were ticked.
        waitFor(() -> sent("!FeP\"Evening\"=" + "!R1D2F0,00:00:00,!R1D2F1,00:00:00,".repeat(3)
                + "!R1Fa,00:00:00,!R1D1F0,00:00:00,!R1D2F0,00:00:00,!R1D3FdP0,00:00:00"));
    }

    @Test
    public void eventRunsNowOrLaterAndOpensItsSchedule() throws Exception {
        EventActivity event = openEvent("Evening");
        // Start runs the event at once with FqP.
        event.findViewById(R.id.start_btn).performClick();
        waitFor(() -> sent("!FqP\"Evening\""));

        // later: the wheels pick tomorrow's weekday at 07:30
        Calendar day = Calendar.getInstance();
        // day becomes tomorrow.
        day.add(Calendar.DATE, 1);
        runAt(openEvent("Evening"), day, 7, 30);
        // Tomorrow at 07:30 is ahead, so no message is shown.
        assertFalse(Home.shownMessage(R.string.message29));
        // The command is FiP with any numeric id, followed by the FqP run at that time and date.
        waitFor(() -> sentMatching("!FiP\"\\d+\"=" + Pattern.quote("!FqP\"Evening\",T07:30,S" + date(day))));
        // today at 00:00 has passed: it runs a week later, with a message
        day.add(Calendar.DATE, -1);
        // day is back to today, and today at 00:00 has already passed.
        runAt(openEvent("Evening"), day, 0, 0);
        assertTrue(Home.shownMessage(R.string.message29));
        // The expected date is a week from today: minus one day from tomorrow, then plus seven.
        day.add(Calendar.DATE, 7);
        waitFor(() -> sentMatching("!FiP\"\\d+\"=" + Pattern.quote("!FqP\"Evening\",T00:00,S" + date(day))));

        event = openEvent("Evening");
        event.findViewById(R.id.schedule_btn).performClick();
        // The schedule button starts TimerActivity with the event's name.
        Intent schedule = shadowOf(event).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals("Evening", schedule.getStringExtra("eventName"));
    }

    private boolean sent(String command) {
        // The hub records each command after a numeric prefix and a comma, so matching the ending
        // checks the command itself.
        return hub.received().stream().anyMatch(r -> r.endsWith("," + command));
    }

    private boolean sentMatching(String regex) {
        // The whole record must match: digits, a comma, then the regex.
        return hub.received().stream().anyMatch(r -> r.matches("\\d+," + regex));
    }

    private static String date(Calendar day) {
        // Calendar months start at 0, hence the +1; subtracting 2000 leaves two digits for years
        // 2000 to 2099, zero-padded by %02d.
        return String.format("%02d/%02d/%02d", day.get(Calendar.DATE), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR) - 2000);
    }

    private static List<String> storedEventNames() throws Exception {
        // Reads config.events[].name from the stored JSON, so the check covers what Home saves
        // rather than what is on screen.
        JSONArray events = new JSONObject(Home.getConfigJSONString()).getJSONObject("config").getJSONArray("events");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            names.add(events.getJSONObject(i).getString("name"));
        }
        return names;
    }

    private static List<View> rows(EventsActivity events) {
        ViewGroup list = (ViewGroup) events.findViewById(R.id.listItems);
        List<View> rows = new ArrayList<>();
        // Every child is kept, GONE rows included, so indices do not shift after a delete.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> rowNames(EventsActivity events) {
        List<String> names = new ArrayList<>();
        for (View row : rows(events)) {
            names.add(((TextView) row.findViewById(R.id.item_name_view)).getText().toString());
        }
        return names;
    }

    private static EventDeviceView deviceRow(EventDevicesActivity devices, String name) {
        ViewGroup list = (ViewGroup) devices.findViewById(R.id.products_lyt);
        // Children that are not EventDeviceView are skipped; a name not found fails the test with
        // that name.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof EventDeviceView && ((EventDeviceView) row).getDevice().getName().equals(name)) {
                return (EventDeviceView) row;
            }
        }
        throw new AssertionError(name);
    }

    private static List<EventActionView> actionViews(EventActionsActivity actions) {
        ViewGroup list = (ViewGroup) actions.findViewById(R.id.actions_lyt);
        List<EventActionView> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only EventActionView children count, so other views in the layout do not take row
            // indices.
            if (list.getChildAt(i) instanceof EventActionView) {
                views.add((EventActionView) list.getChildAt(i));
            }
        }
        return views;
    }

    private static List<String> actionRows(EventActionsActivity actions) {
        List<String> rows = new ArrayList<>();
        for (EventActionView view : actionViews(actions)) {
            // Each row becomes "name|details", as in "Delay|00:00:05".
            rows.add(((TextView) view.findViewById(R.id.name_txt)).getText() + "|" + ((TextView) view.findViewById(R.id.details_txt)).getText());
        }
        return rows;
    }

    /**
     * Wheel items are set by index, and index equals the value shown: (0, 1, 0) is 1 min.
     */
    private static void setWheels(EventActionsActivity actions, int hours, int mins, int secs) {
        ((WheelView) actions.findViewById(R.id.hours)).setCurrentItem(hours);
        ((WheelView) actions.findViewById(R.id.mins)).setCurrentItem(mins);
        ((WheelView) actions.findViewById(R.id.secs)).setCurrentItem(secs);
    }

    /** Delay, the wheels, then Set (done_btn) or Random. */
    private static void addDelay(EventActionsActivity actions, int mins, int secs, int button) {
        // Delay opens delay_time_view, and the button given picks a fixed (done_btn) or random
        // delay.
        actions.findViewById(R.id.delay_btn).performClick();
        setWheels(actions, 0, mins, secs);
        actions.findViewById(R.id.delay_time_view).findViewById(button).performClick();
    }

    private Intent eventIntent(String name) {
        // The event screen takes its event under "name", while the actions screen uses
        // "eventName".
        return new Intent(app, EventActivity.class).putExtra("name", name).putExtra("mode", EventActivity.CONTROL_EVENT);
    }

    private EventActivity openEvent(String name) {
        return Robolectric.buildActivity(EventActivity.class, eventIntent(name)).setup().get();
    }

    /** Delay, the weekday and time wheels, then Done. */
    private static void runAt(EventActivity event, Calendar day, int hours, int mins) {
        // The days wheel index is DAY_OF_WEEK − 1, so Sunday (1) is item 0.
        event.findViewById(R.id.delay_btn).performClick();
        ((WheelView) event.findViewById(R.id.days)).setCurrentItem(day.get(Calendar.DAY_OF_WEEK) - 1);
        ((WheelView) event.findViewById(R.id.hours)).setCurrentItem(hours);
        ((WheelView) event.findViewById(R.id.mins)).setCurrentItem(mins);
        event.findViewById(R.id.start_time_view).findViewById(R.id.done_btn).performClick();
    }

    @Test
    public void screensOpenedForAnEventNoLongerStoredKeepWorking() throws Exception {
        // the event's screen schedules nothing and closes
        EventActivity event = openEvent("Gone");
        // Gone is not stored in Home, so scheduling closes the screen.
        event.findViewById(R.id.schedule_btn).performClick();
        assertTrue(event.isFinishing());

        // its actions screen still takes a random delay and an edit
        EventActionsActivity actions = Robolectric.buildActivity(EventActionsActivity.class, new Intent(app, EventActionsActivity.class)
                .putExtra("eventName", "Gone").putExtra("mode", EventActionsActivity.EDITING)).setup().get();
        // A random delay of 1 min.
        addDelay(actions, 1, 0, R.id.random_btn);
        actions.findViewById(R.id.edit_btn).performClick();
        // Entering and leaving edit mode with no changes keeps the one delay row.
        actions.findViewById(R.id.edit_btn).performClick();
        assertEquals(Arrays.asList("Delay|up to 00:01:00"), actionRows(actions));
    }
}
