/*
 * Robolectric tests that drive the energy monitor screen, the heating product list and the main
 * screen's heating or energy tab against the hub and web service set up by AppTestCase. The hub
 * records every command it receives. Each test builds activities, gives the hub or web readings,
 * replies or errors, then moves the main looper on with idleSeconds and polls with waitFor,
 * because replies arrive on network threads. Assertions read the text shown, count the hub's
 * received commands or inspect the app's stored devices. Helpers at the end find lists, dialogs
 * and text by id.
 */
package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.EnergyActivity;
import com.mimeren.lightwaverf.activity.HeatingActivity;
import com.mimeren.lightwaverf.activity.HeatingEditActivity;
import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.SettingsActivity;
import com.mimeren.lightwaverf.container.ThermostatDevice;
import com.mimeren.lightwaverf.container.ThermostaticRadiatorValve;
import com.mimeren.lightwaverf.fragment.HeatingEditFragment;
import com.mimeren.lightwaverf.fragment.HeatingListFragment;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.view.HeatingScheduleDayView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The energy monitor, the heating list and the main screen's heating or energy tab, against the
 * hub and web stand-ins.
 */
public class EnergyHeatingTest extends AppTestCase {

    @Test
    public void energyMonitorAsksTheHubEvery15sAndShowsUnitsOrCost() throws Exception {
        // Each value is divided by 1000 and shown to two decimals, so 1500, 4000 and 2000 appear
        // as 1.50, 4.00 and 2.00.
        hub.setEnergy(1500, 4000, 2000);
        // the main screen gives Home its context, where the home's rate (pence per kWh) is kept
        Robolectric.buildActivity(LightWaveRFActivity.class).create();
        // Every cost figure asserted later is computed from this rate of 15.
        Home.setElecRate("15", false);
        // The hub must be reachable before the monitor opens, so that its first request goes to
        // the hub and not to the web meter used in the next test.
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());

        // setup() runs create, start and resume, so the first poll starts here; waitFor covers the
        // reply arriving from a network thread.
        Activity energy = Robolectric.buildActivity(EnergyActivity.class).setup().get();
        waitFor(() -> text(energy, R.id.kw_txt).equals("1.50"));
        assertEquals("4.00", text(energy, R.id.disk2_txt));
        assertEquals("2.00", text(energy, R.id.disk3_txt));
        // Once a reply has been shown, the last-updated text no longer ends with "never".
        assertFalse(text(energy, R.id.lastUpdated).endsWith("never"));

        hub.setEnergy(750, 4100, 2000);
        // Fifteen one-second looper steps reach the monitor's next poll, and the short real sleeps
        // inside idleSeconds let the hub answer in between.
        idleSeconds(15);
        waitFor(() -> text(energy, R.id.kw_txt).equals("0.75"));
        // Exactly two energy requests so far: one when the screen opened and one after the 15 s
        // step.
        assertEquals(2, hub.received().stream().filter(r -> r.endsWith(",@?W")).count());

        // a tap shows the costs at 15p per kWh, with the gauges
        energy.findViewById(R.id.energy_lyt).performClick();
        assertEquals("Cost per hour (p)", text(energy, R.id.kw_lbl));
        // 0.75 kW at 15p gives 11.25, shown with one decimal as 11.3; trim drops any padding
        // around the number.
        assertEquals("11.3", text(energy, R.id.cph1_txt).trim());
        // 4.10 from the latest reading times 15 gives 61.5.
        assertEquals("61.5", text(energy, R.id.perhour_txt));
        // 2.00 times 15 gives 30p, shown as 0.30.
        assertEquals("0.30", text(energy, R.id.costtoday_txt));
        assertEquals(View.VISIBLE, energy.findViewById(R.id.disk1_lyt).getVisibility());
        // In cost mode the gauge layout is visible and the kW figure is hidden; the second tap
        // below reverses both.
        assertEquals(View.INVISIBLE, energy.findViewById(R.id.kw_txt).getVisibility());
        // 750 W of the 3000 W full scale lights a quarter of the 60 bars
        shadowOf(getMainLooper()).idle();
        // 750 / 3000 = 0.25, and 0.25 × 60 = 15 white bars.
        assertEquals(15, whiteBars(energy.findViewById(R.id.segmentView1)));
        energy.findViewById(R.id.energy_lyt).performClick();
        assertEquals("Using now (kW)", text(energy, R.id.kw_lbl));
        assertEquals(View.VISIBLE, energy.findViewById(R.id.kw_txt).getVisibility());

        // a monitor with no reading yet for yesterday leaves that field empty
        hub.setError("@?W", "?W=500,0,4200,;");
        // From now on the hub answers the energy request with the fixed reply given just above,
        // whose field after 4200 is empty; after the next poll its 500 shows as 0.50.
        idleSeconds(15);
        waitFor(() -> text(energy, R.id.kw_txt).equals("0.50"));
        // The empty field shows as 0.00 rather than the earlier 2.00.
        assertEquals("0.00", text(energy, R.id.disk3_txt));
    }

    @Test
    public void withoutTheHubTheEnergyMonitorAsksTheMeter() throws Exception {
        // The hub is stopped before the screen opens, so the readings can only come from the web
        // meter; they differ from every hub value used in the other tests.
        hub.stop();
        web.setMeter(320, 5000, 6000);
        Activity energy = Robolectric.buildActivity(EnergyActivity.class).setup().get();
        waitFor(() -> text(energy, R.id.kw_txt).equals("0.32"));
        assertEquals("5.00", text(energy, R.id.disk2_txt));
        assertEquals("6.00", text(energy, R.id.disk3_txt));
    }

    @Test
    public void addingAHeatingProductLinksItOrShowsTheFailure() throws Exception {
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());
        // Kept as HeatingActivity so its support fragment manager can be reached for the dialogs.
        HeatingActivity list = Robolectric.buildActivity(HeatingActivity.class).setup().get();
        // The empty view shows once the list has loaded with no devices, the state the add flow
        // starts from.
        waitFor(() -> list.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);

        // The hub now answers the link command R1F*L with an error reply, so the first add fails.
        hub.setError("R1F*L", "ERR,2,\"Busy\"");
        shadowOf(list).clickMenuItem(R.id.action_add);
        // Idling lets the dialog fragment commit before it is looked up by its tag.
        shadowOf(getMainLooper()).idle();
        // button1 is the dialog's positive button, which sends the link request.
        dialog(list, "LinkingStartDialog").findViewById(android.R.id.button1).performClick();
        waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("MessageDialog") != null);
        // The error reply is reported with the app's own lwl_returned_error text.
        assertEquals(list.getString(R.string.lwl_returned_error), text(dialog(list, "MessageDialog"), R.id.message));
        dialog(list, "MessageDialog").findViewById(android.R.id.button1).performClick();
        // The message dialog must be gone before the next add opens another LinkingStartDialog.
        shadowOf(getMainLooper()).idle();

        // the next try links a valve in room 1; the list shows it and asks for its name
        hub.setError("R1F*L", null);
        // With the error cleared on the line above, the second add goes through the same dialog
        // and succeeds.
        shadowOf(list).clickMenuItem(R.id.action_add);
        shadowOf(getMainLooper()).idle();
        dialog(list, "LinkingStartDialog").findViewById(android.R.id.button1).performClick();
        waitFor(() -> listView(list).getChildCount() == 1);
        // Two link commands in all, one per try; the regex accepts any numeric prefix before the
        // comma.
        assertEquals(2, hub.received().stream().filter(r -> r.matches("\\d+,!R1F\\*L")).count());
        // the list saves it and sends its schedule; the state that the device reports fills the row
        waitFor(() -> text(listView(list).getChildAt(0), R.id.targetValue).equals("20.0°C"));
        assertEquals("20.0°C", text(listView(list).getChildAt(0), R.id.currentValue));
        // A command matching R1DhF*s= is the schedule the list sends after saving the valve.
        assertTrue(hub.received().stream().anyMatch(r -> r.matches("\\d+,!R1DhF\\*s=.*")));
        Dialog naming = dialog(list, "NewDeviceDialog");
        ((TextView) naming.findViewById(R.id.deviceName)).setText("Hall");
        naming.findViewById(android.R.id.button1).performClick();
        // The row's name becomes the one typed, followed by " (".
        waitFor(() -> text(listView(list).getChildAt(0), R.id.deviceName).startsWith("Hall ("));
        // The first stored device of type 1 carries the serial A10001.
        assertEquals("A10001", app.getDevicesByType(1).get(0).getSerial());
    }

    @Test
    public void pullToRefreshAsksTheHubOrTheDataMonitor() throws Exception {
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());
        // The stored valve is in room 2 with serial A10002, the same room and serial that the hub
        // and web are given next.
        addValve();
        // Hub and web report different values (18.5/21.0 against 19.5/22.0), so each assertion
        // shows which source the refresh used.
        hub.addHeating(2, "valve", "A10002", 18.5f, 21.0f);
        web.setHeating("A10002", "valve", 19.5f, 22.0f);

        HeatingActivity list = Robolectric.buildActivity(HeatingActivity.class).setup().get();
        waitFor(() -> listView(list).getChildCount() == 1);
        // what the list's SwipeRefreshLayout calls when pulled
        HeatingListFragment fragment = (HeatingListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content);
        fragment.onRefresh();
        waitFor(() -> text(listView(list).getChildAt(0), R.id.currentValue).equals("18.5°C"));
        assertEquals("21.0°C", text(listView(list).getChildAt(0), R.id.targetValue));
        // The refresh was sent to room 2, the valve's room.
        assertTrue(hub.received().stream().anyMatch(r -> r.matches("\\d+,!R2F\\*r")));

        // the hub stops answering: the next pull asks the data monitor
        hub.stop();
        // Fifteen seconds let the service notice that the hub stopped; the next line checks that
        // it now reports the switch unavailable.
        idleSeconds(15);
        assertFalse(app.mService.isSwitchAvailable());
        fragment.onRefresh();
        waitFor(() -> text(listView(list).getChildAt(0), R.id.currentValue).equals("19.5°C"));
        assertEquals("22.0°C", text(listView(list).getChildAt(0), R.id.targetValue));
    }

    @Test
    public void theListKeepsGettingChangesAfterTheEditScreen() throws Exception {
        // One stored valve gives the list a row to open.
        addValve();
        ActivityController<HeatingActivity> list = Robolectric.buildActivity(HeatingActivity.class).setup();
        waitFor(() -> listView(list.get()).getChildCount() == 1);
        // opened for editing and back, twice
        for (int i = 0; i < 2; i++) {
            // Only the intent is checked; the edit screen itself is never built.
            shadowOf(listView(list.get())).performItemClick(0);
            Intent edit = shadowOf(list.get()).getNextStartedActivity();
            assertEquals(HeatingEditActivity.class.getName(), edit.getComponent().getClassName());
            // Stopping and restarting the list takes the place of going to the edit screen and
            // back, and two rounds check that repeated cycles keep the list receiving bus posts.
            list.pause().stop();
            list.start().resume();
        }
        // a delete as the edit screen posts it on the bus, while the list is behind that screen
        list.pause().stop();
        LightWaveApp.getBus().post(new HeatingEditFragment.ThermostatDeviceChange(HeatingEditFragment.ThermostatDeviceChange.ACTION_DELETE, (ThermostatDevice) app.getDevicesByType(1).get(0)));
        list.start().resume();
        // After resume the adapter becomes empty, so the delete posted while the list was stopped
        // still reached it.
        waitFor(() -> listView(list.get()).getAdapter().getCount() == 0);
    }

    @Test
    public void afterRecreationAddStillOpensTheLinkingDialog() throws Exception {
        ActivityController<HeatingActivity> list = Robolectric.buildActivity(HeatingActivity.class).setup();
        waitFor(() -> list.get().findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        // recreate destroys and rebuilds the activity, and list.get() returns the new instance
        // from here on.
        list.recreate();
        waitFor(() -> list.get().findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        shadowOf(list.get()).clickMenuItem(R.id.action_add);
        shadowOf(getMainLooper()).idle();
        // The dialog is looked up on the new instance's fragment manager.
        assertNotNull(list.get().getSupportFragmentManager().findFragmentByTag("LinkingStartDialog"));
    }

    @Test
    public void theFourthTabFollowsTheHeatingSettingAndTheLeftOutScreenStops() throws Exception {
        addValve();
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());
        ActivityController<LightWaveRFActivity> main = Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        TabWidget tabs = (TabWidget) main.get().findViewById(android.R.id.tabs);
        // Tab index 3 is the fourth tab, which is Heating by default.
        assertEquals("Heating", ((TextView) tabs.getChildTabViewAt(3)).getText().toString());
        // Selecting it puts a heating list under the tab; the swap below must remove that list.
        main.get().setTab(3);

        // the settings box "heating in More" asks the main screen to set up its tabs again
        swapHeatingAndEnergy(main, true);
        // Five tabs after the swap, with Energy now fourth.
        assertEquals(5, tabs.getTabCount());
        assertEquals("Energy", ((TextView) tabs.getChildTabViewAt(3)).getText().toString());
        // the heating list of the left-out tab is gone: a delete from More > Heating goes out once
        Robolectric.buildActivity(HeatingActivity.class).setup();
        LightWaveApp.getBus().post(new HeatingEditFragment.ThermostatDeviceChange(HeatingEditFragment.ThermostatDeviceChange.ACTION_DELETE, (ThermostatDevice) app.getDevicesByType(1).get(0)));
        // The valve is in room 2, so its delete command ends in R2F*xU.
        waitFor(() -> hub.received().stream().anyMatch(r -> r.endsWith(",!R2F*xU")));
        idleSeconds(1);
        // After one more second there is still exactly one such command, so only the More >
        // Heating list acted on the post.
        assertEquals(1, hub.received().stream().filter(r -> r.endsWith(",!R2F*xU")).count());

        // the energy tab polls the hub until heating takes the tab back
        main.get().setTab(3);
        waitFor(() -> hub.received().stream().anyMatch(r -> r.endsWith(",@?W")));
        swapHeatingAndEnergy(main, false);
        // The count is taken after heating gets the tab back.
        long polls = hub.received().stream().filter(r -> r.endsWith(",@?W")).count();
        // Sixteen seconds is longer than the 15 s poll period, so a poll still running would add a
        // request.
        idleSeconds(16);
        assertEquals(polls, hub.received().stream().filter(r -> r.endsWith(",@?W")).count());
    }

    /**
     * Ticking the settings box makes SettingsActivity start an intent for the main screen;
     * delivering that intent through newIntent asks the main screen to rebuild its tabs.
     */
    private static void swapHeatingAndEnergy(ActivityController<LightWaveRFActivity> main, boolean heatingInMore) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.swap_heating_em_locations)).setChecked(heatingInMore);
        main.newIntent(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void scheduleHoursRunFrom6amRoundTheClock() {
        // Collects each label drawn; nothing is rendered, only the strings are kept.
        final List<String> labels = new ArrayList<>();
        // A plain Canvas with drawText overridden needs no bitmap.
        new HeatingScheduleDayView(app).draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        // One label per hour.
        assertEquals(24, labels.size());
        // Label i is hour (6 + i) mod 24: index 6 is 12, index 18 is 24 mod 24 = 0, shown as
        // 12:00AM, and index 23 is 5.
        assertEquals("6:00AM", labels.get(0));
        assertEquals("12:00PM", labels.get(6));
        assertEquals("1:00PM", labels.get(7));
        assertEquals("2:00PM", labels.get(8));
        assertEquals("12:00AM", labels.get(18));
        assertEquals("5:00AM", labels.get(23));
    }

    @Test
    public void theLocationIsSentWithPointsInAnyLocale() throws Exception {
        // As in the energy test, the main screen gives Home its context before the location is
        // set.
        Robolectric.buildActivity(LightWaveRFActivity.class).create();
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());
        // The default locale is restored in finally, so later tests keep the original one.
        Locale locale = Locale.getDefault();
        // Germany writes a comma as the decimal separator.
        Locale.setDefault(Locale.GERMANY);
        try {
            // The coordinates after the bar are sent rounded to two places and padded to three
            // integer digits: 51.5074 becomes 051.51 and -0.1278 becomes -000.13.
            Home.setLatLong(app, "London, UK|51.5074, -0.1278", false);
        } finally {
            Locale.setDefault(locale);
        }
        // a comma locale wrote "051,51,-000,13": four numbers
        waitFor(() -> hub.received().stream().anyMatch(r -> r.matches("\\d+,!FpP\"051\\.51,-000\\.13\"")));
    }

    /**
     * Counts drawRect calls made with white paint, one per lit bar of the gauge.
     */
    private static int whiteBars(View gauge) {
        final int white = gauge.getResources().getColor(R.color.White);
        // A one-element array because the anonymous Canvas can only change the contents of a final
        // local.
        final int[] bars = { 0 };
        gauge.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                bars[0] += paint.getColor() == white ? 1 : 0;
            }
        });
        return bars[0];
    }

    /**
     * Stores a valve in room 2 with serial A10002 and the name Hall.
     */
    private void addValve() {
        ThermostaticRadiatorValve valve = new ThermostaticRadiatorValve();
        valve.setRoom(2);
        valve.setSerial("A10002");
        valve.setName("Hall");
        app.addDevice(valve);
    }

    /** Runs the main looper ahead by whole seconds, giving the network threads a moment between. */
    private static void idleSeconds(int seconds) throws InterruptedException {
        // Each step sleeps 20 ms of real time for the network threads, then moves the looper clock
        // 1 s and runs the tasks due, so idleSeconds(15) covers 15 s of looper time in about 300
        // ms.
        for (int s = 0; s < seconds; s++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * The heating list uses the platform list id android.R.id.list.
     */
    private static ListView listView(Activity screen) {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    /**
     * Returns the Dialog of the dialog fragment with the given tag; the fragment must already be
     * committed.
     */
    private static Dialog dialog(FragmentActivity screen, String tag) {
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * The three text overloads do the same lookup on an activity, a dialog or a list row.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
