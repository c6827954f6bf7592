/*
 * Drives the Rooms tab hosted by the main screen and each room's ZoneActivity by tapping their
 * views. It then checks three things: the static Home model, the state of the views, and the
 * commands the hub object recorded. Before each test the main screen is built logged in, and the
 * test waits until app.mService can switch routes. The helpers pump the main looper after taps so
 * that posted work finishes before assertions run. room() must come before rows(), addDevice() or
 * roomController are used, because it builds a room screen and keeps that screen's controller in
 * roomController. Home is static and shared across screens, so the tests change it directly as
 * well as through taps.
 */
package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.EventActionsActivity;
import com.mimeren.lightwaverf.activity.LEDActivity;
import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.ZoneActivity;
import com.mimeren.lightwaverf.customViews.BaseDeviceView;
import com.mimeren.lightwaverf.customViews.EditableListItem;
import com.mimeren.lightwaverf.model.Action;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.LTimer;
import com.mimeren.lightwaverf.stubs.WebStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Rooms tab and a room's screen as a user works them, against the hub stand-in on loopback:
 * rooms, device and mood rows, colour LEDs, pairing, arrive/leave home and the status icons. The
 * main screen hosts the Rooms tab through the real TabHost (RealTabHost, in robolectric.properties).
 */
public class RoomsTest extends AppTestCase {
    // rows of the device type picker
    private static final int DIMMER = 0, LIGHT = 1, BLIND = 3, LEDS = 4, MOOD1 = 5;

    /**
     * Controller of the main screen built in openMainScreen; header() finds the header buttons
     * through it, and the arrive/leave test pauses and resumes it so the Rooms tab refreshes.
     */
    private ActivityController<LightWaveRFActivity> main;

    /**
     * Runs before every test, so each test starts on a logged-in main screen with the service
     * bound and its switch available.
     */
    @Before
    public void openMainScreen() throws Exception {
        // logged in, the main screen sets up Home (the empty house of a first run) and shows the
        // Rooms tab, which Home.zonesActivity holds while resumed
        app.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", true).commit();
        main = Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        // waitFor polls the condition, so nothing after this line runs until the service exists
        // and reports the switch available.
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());
    }

    @Test
    public void roomsAreAddedRenamedMovedDeletedAndOpened() throws Exception {
        // the header's Add, then Done: characters outside legal_characters are dropped
        addRoom("Lounge#1!");
        addRoom("Hall");
        // Worked example: "Lounge#1!" loses '#' and '!', leaving Lounge1; the names come back in
        // the order the rooms were added.
        assertEquals(Arrays.asList("Lounge1", "Hall"), Home.getZoneNames());
        // Putting a device in Hall straight through the model gives that room content, which is
        // why its delete below is refused.
        Home.addDeviceToZone("Hall", LIGHT, "Lamp");

        // edit mode: Hall moves up, Lounge1 is renamed Den
        header(R.id.headingLeftButton);
        // In edit mode row 0 is Lounge1 and row 1 is Hall; Hall's up button swaps them, so row 1
        // is then Lounge1 and its edit field receives the new name.
        roomRows().get(1).findViewById(R.id.move_list_item_up_button).performClick();
        ((TextView) roomRows().get(1).findViewById(R.id.item_edit_view)).setText("Den");
        // Leaving edit mode is what commits the rename: both the model and the row's name label
        // show Den afterwards.
        header(R.id.headingLeftButton);
        assertEquals(Arrays.asList("Hall", "Den"), Home.getZoneNames());
        assertEquals("Den", ((TextView) roomRows().get(1).findViewById(R.id.item_name_view)).getText().toString());

        // a room with a device is kept; an empty one is deleted once confirmed
        header(R.id.headingLeftButton);
        // Row 0 is Hall, which holds the Lamp, so its delete shows the message28 text; confirming
        // that dialog leaves Hall in place, as the assertion on the names shows.
        roomRows().get(0).findViewById(R.id.delete_list_item_button).performClick();
        assertEquals(app.getString(R.string.message28), dialogMessage());
        confirm();
        roomRows().get(1).findViewById(R.id.delete_list_item_button).performClick();
        confirm();
        assertEquals(Arrays.asList("Hall"), Home.getZoneNames());
        // The deleted room's row is hidden rather than removed from listItems, so roomRows() still
        // returns two children.
        assertEquals(View.GONE, roomRows().get(1).getVisibility());
        header(R.id.headingLeftButton);

        // a tap opens the room
        roomRows().get(0).performClick();
        // Only the tap's intent is checked; nextStarted skips intents that other activities
        // started earlier.
        assertEquals("Hall", nextStarted(ZoneActivity.class).getStringExtra("zoneName"));

        // a ninth room is refused
        for (int i = 2; i <= 8; i++) {
            addRoom("Room " + i);
        }
        assertEquals(8, Home.getZones().size());
        header(R.id.headingRightButton);
        assertEquals(app.getString(R.string.error_rooms_limit), dialogMessage());
        // On refusal the new-room entry field stays hidden, so a second tap would not act as Done.
        assertEquals(View.GONE, Home.zonesActivity.findViewById(R.id.newZone).getVisibility());
    }

    /**
     * Taps a header button of the main screen and drains the main looper, so that dialogs and list
     * updates it posts exist before the caller looks for them.
     */
    private void header(int button) {
        main.get().findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The first right-hand header tap shows the newZoneName field and the second adds a room under
     * the typed name; both taps go through header(), so the looper is drained each time.
     */
    private void addRoom(String name) {
        header(R.id.headingRightButton);
        ((TextView) Home.zonesActivity.findViewById(R.id.newZoneName)).setText(name);
        header(R.id.headingRightButton);
    }

    /**
     * Presses the positive button of the alert shown last, then drains the looper so the deletion
     * or other result has happened before the caller checks it.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns null when no alert has been shown or the last one is already dismissed, so the
     * waitFor that compares this text keeps polling until the expected message is on screen.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Each room screen starts with its All off mood as row 0, so the devices added here become
     * rows 1 and 2.
     */
    @Test
    public void devicesAreAddedRenamedMovedAndLocked() throws Exception {
        Home.addZone("Lounge");
        ZoneActivity room = room("Lounge");
        addDevice(room, "Lamp", LIGHT);
        addDevice(room, "Spot", LIGHT);
        assertEquals(Arrays.asList("All off", "Lamp", "Spot"), names(room));

        room.findViewById(R.id.headingLeftButton).performClick();
        // Spot's up button moves it above Lamp; Spot then sits at row 1 and becomes the row that
        // is renamed and locked.
        rows(room).get(2).findViewById(R.id.up_btn).performClick();
        ((TextView) rows(room).get(1).findViewById(R.id.name_txt)).setText("Desk");
        rows(room).get(1).findViewById(R.id.fulllock_btn).performClick();
        room.findViewById(R.id.headingLeftButton).performClick();
        assertEquals(Arrays.asList("All off", "Desk", "Lamp"), names(room));
        // The order and the new name reach the model's device list, not only the rows on screen.
        assertEquals(Arrays.asList("All off", "Desk", "Lamp"), names(Home.getZoneNamed("Lounge").getDevices()));
        // The lock command carries number 2, which Spot got when it was added second, and the name
        // Spot, because the lock tap came before leaving edit mode applied Desk.
        hubGets("!R1D2Fk\\|Spot\\|Fully Locked");

        // the fully locked row hides its controls and fades its icon, the other light keeps its own
        BaseDeviceView desk = rows(room).get(1), lamp = rows(room).get(2);
        assertTrue(desk.getDevice().fullyLocked);
        assertEquals(View.VISIBLE, desk.findViewById(R.id.lockOff_btn).getVisibility());
        assertEquals(View.GONE, desk.findViewById(R.id.pair_btn).getVisibility());
        // The faded icon has alpha 80 against the full 255 kept by the unlocked Lamp.
        assertEquals(80, ((ImageView) desk.findViewById(R.id.icon_btn)).getDrawable().getAlpha());
        assertEquals(255, ((ImageView) lamp.findViewById(R.id.icon_btn)).getDrawable().getAlpha());
    }

    @Test
    public void deletingADeviceRemovesItFromEventsAndTimers() throws Exception {
        Home.addZone("Lounge");
        ZoneActivity room = room("Lounge");
        addDevice(room, "Lamp", LIGHT);
        addDevice(room, "Spot", LIGHT);
        Home.addEventNamed("Evening");
        Home.getEventNamed("Evening").getActions().addAll(Arrays.asList(
                new Action(device(room, "Lamp"), 1), new Action(device(room, "Spot"), 1)));
        LTimer timer = new LTimer();
        // This command targets device 1 in room 1, which is Lamp, the first device added, so
        // deleting Lamp also removes this timer.
        timer.cmd = "R1D1F1";
        Home.getTimers().add(timer);

        room.findViewById(R.id.headingLeftButton).performClick();
        // In edit mode a row's icon button is the delete control, as the minus_btn drawable in the
        // edit-mode pairing test shows; the alert confirms the deletion.
        rows(room).get(1).findViewById(R.id.icon_btn).performClick();
        confirm();

        // the event keeps Spot and is stored again; the timer is deleted from the hub by its name
        String removed = app.getString(R.string.events_removed1) + "Evening" + app.getString(R.string.events_removed2);
        // The message is built from two string resources around the event name; waitFor polls
        // until that dialog is showing.
        waitFor(() -> removed.equals(dialogMessage()));
        assertEquals(1, Home.getEventNamed("Evening").getActions().size());
        assertTrue(Home.getTimers().isEmpty());
        // The event is sent to the hub again holding only Spot's device-2 command.
        hubGets("!FeP\"Evening\"=!R1D2F1,00:00:00");
        hubGets("!FxP\"" + timer.name + "\"\\|Delete Timer");
        assertEquals(Arrays.asList("All off", "Spot"), names(Home.getZoneNamed("Lounge").getDevices()));
    }

    @Test
    public void rowsSendTheirCommandsAndShowTheState() throws Exception {
        // Every row is paired first because an unpaired row shows its pair button in place of its
        // controls.
        ZoneActivity room = loungeWithLampDimmerAndBlind();
        for (int i = 1; i <= 3; i++) {
            rows(room).get(i).findViewById(R.id.pair_btn).performClick();
        }

        BaseDeviceView lamp = rows(room).get(1);
        lamp.findViewById(R.id.on_btn).performClick();
        hubGets("!R1D1F1\\|Lounge\\|Lamp On");
        // After On, the lamp's assumed state is 1 and the On button shows its selected drawable.
        assertEquals(1, lamp.getDevice().getAssumedState());
        assertEquals(R.drawable.button_on_selected, resourceOf(lamp, R.id.on_btn));
        lamp.findViewById(R.id.off_btn).performClick();
        hubGets("!R1D1F0\\|Lounge\\|Lamp Off");

        // the dimmer goes back to full after off; its slider and percentage follow
        BaseDeviceView dimmer = rows(room).get(2);
        SeekBar slider = (SeekBar) dimmer.findViewById(R.id.dimmer_sld);
        dimmer.findViewById(R.id.on_btn).performClick();
        dimmer.findViewById(R.id.off_btn).performClick();
        // After Off the dimmer's percentage reads 0%.
        assertEquals("0%", percent(dimmer));
        dimmer.findViewById(R.id.on_btn).performClick();
        // This regex matches the Off tap; the two On taps are counted below.
        hubGets("!R1D2F0\\|Lounge\\|Main Off");
        run(Duration.ofMillis(500));
        // After a 500 ms run each On tap has sent the full-level command, so two of them are
        // counted: the first On and the one after Off.
        assertEquals(2, count("!R1D2FdP32\\|Lounge\\|Main 100%"));
        assertEquals("100%", percent(dimmer));
        // The assumed state 32 is the level the row shows as 100%.
        assertEquals(32, dimmer.getDevice().getAssumedState());
        drag(slider, 0.5f);
        // The level sent is one more than the slider progress; for example, progress 15 goes out
        // as level 16.
        int level = slider.getProgress() + 1;
        hubGets("!R1D2FdP" + level + "\\|Lounge\\|Main \\d+%");
        assertEquals(level, dimmer.getDevice().getAssumedState());
        String shown = percent(dimmer);
        // shown again, the row has the same slider position and percentage
        roomController.pause().stop();
        room = room("Lounge");
        assertEquals(level - 1, ((SeekBar) rows(room).get(2).findViewById(R.id.dimmer_sld)).getProgress());
        assertEquals(shown, percent(rows(room).get(2)));

        BaseDeviceView blind = rows(room).get(3);
        blind.findViewById(R.id.open_btn).performClick();
        blind.findViewById(R.id.stop_btn).performClick();
        blind.findViewById(R.id.close_btn).performClick();
        hubGets("!R1D3F\\(\\|Open\\|Blind");
        hubGets("!R1D3F\\^\\|Stop\\|Blind");
        hubGets("!R1D3F\\)\\|Close\\|Blind");
        // After Close the blind's assumed state is 0 and the Close button is shown selected.
        assertEquals(0, blind.getDevice().getAssumedState());
        assertEquals(R.drawable.button_close_selected, resourceOf(blind, R.id.close_btn));

        rows(room).get(0).findViewById(R.id.setmood_btn).performClick();
        // Row 0 is the room's All off mood; its set button sends the command for all off.
        hubGets("!R1Fa\\|Lounge\\|Mood All off");
    }

    private static String percent(View row) {
        return ((TextView) row.findViewById(R.id.percent_txt)).getText().toString();
    }

    @Test
    public void moodsAreSetAndStored() throws Exception {
        Home.addZone("Lounge");
        ZoneActivity room = room("Lounge");
        // MOOD1 is row 5 of the type picker, so the new row is a mood, numbered 1 in the commands
        // below.
        addDevice(room, "Reading", MOOD1);
        BaseDeviceView mood = rows(room).get(1);
        mood.findViewById(R.id.setmood_btn).performClick();
        hubGets("!R1FmP1\\|Lounge\\|Mood Reading");

        // in edit mode the mood's save button stores the room's current state as the mood
        room.findViewById(R.id.headingLeftButton).performClick();
        // In edit mode a mood row's pair_btn is the save button, so this tap sends the store
        // command instead of pairing.
        rows(room).get(1).findViewById(R.id.pair_btn).performClick();
        hubGets("!R1FsP1\\|Lounge\\|Mood stored");

        // renamed, the mood is set and kept under its new name
        ((TextView) rows(room).get(1).findViewById(R.id.name_txt)).setText("Snug");
        room.findViewById(R.id.headingLeftButton).performClick();
        rows(room).get(1).findViewById(R.id.setmood_btn).performClick();
        hubGets("!R1FmP1\\|Lounge\\|Mood Snug");
        // Clearing the house and building a new main screen reloads the house from storage, so the
        // new name must have been saved.
        Home.clearHouse();
        Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        assertEquals(Arrays.asList("All off", "Snug"), names(Home.getZoneNamed("Lounge").getDevices()));
    }

    @Test
    public void colourLedsPickAColourOrCycle() throws Exception {
        Home.addZone("Lounge");
        ZoneActivity room = room("Lounge");
        addDevice(room, "Strip", LEDS);
        rows(room).get(1).findViewById(R.id.pair_btn).performClick();
        // a tap on the row outside its buttons opens the colours for this device
        ((ViewGroup) rows(room).get(1)).getChildAt(0).performClick();
        Intent open = nextStarted(LEDActivity.class);
        assertEquals("zone", open.getStringExtra("mode"));
        // The started intent is only recorded, not launched, so the colour screen is built by hand
        // from that intent, mode extra included.
        LEDActivity leds = Robolectric.buildActivity(LEDActivity.class, open).setup().get();
        leds.findViewById(R.id.led_btn05).performClick();
        leds.findViewById(R.id.cycle_btn).performClick();
        // The colour button led_btn05 sends this colour command, and the cycle button sends the
        // next one; both go to device 1 of room 1.
        hubGets("!R1D1F\\*cP5");
        hubGets("!R1D1F\\*y");
        assertEquals(View.VISIBLE, leds.findViewById(R.id.led_tick).getVisibility());
    }

    @Test
    public void pairingSendsThePairingCommandAndShowsTheControls() throws Exception {
        Home.addZone("Lounge");
        ZoneActivity room = room("Lounge");
        addDevice(room, "Lamp", LIGHT);
        BaseDeviceView lamp = rows(room).get(1);
        // An unpaired row offers only its pair button, and its On button stays hidden until
        // pairing.
        assertEquals(View.VISIBLE, lamp.findViewById(R.id.pair_btn).getVisibility());
        assertEquals(View.GONE, lamp.findViewById(R.id.on_btn).getVisibility());
        lamp.findViewById(R.id.pair_btn).performClick();
        // Pairing sends this device's on command; count() matches the whole command, so nothing
        // may follow it.
        hubGets("!R1D1F1");
        assertEquals(View.GONE, lamp.findViewById(R.id.pair_btn).getVisibility());
        assertEquals(View.VISIBLE, lamp.findViewById(R.id.on_btn).getVisibility());
        assertTrue(lamp.getDevice().isPaired());
    }

    @Test
    public void arriveAndLeaveHomeTheAtHomeSwitchAndTheStatusIcons() throws Exception {
        // Creates the mandatory events; the action is added to event 0 only, so the leave-home
        // event below still has no actions.
        Home.checkMandatoryEvents();
        Home.addZone("Lounge");
        Home.addDeviceToZone("Lounge", LIGHT, "Lamp");
        Home.getEventById(0).getActions().add(new Action(Home.getDeviceNamed("Lamp"), 1));
        // Pausing and resuming the main screen resumes the Rooms tab again, which is when
        // Home.zonesActivity is set and its views are refreshed.
        main.pause().resume();
        shadowOf(getMainLooper()).idle();
        // the Rooms tab, resumed
        View rooms = Home.zonesActivity.getWindow().getDecorView();
        // While the local route is in use, the remote icon is icon_wifi0001.
        assertEquals(R.drawable.icon_wifi0001, resourceOf(rooms, R.id.remote));

        // unchecked, the phone is away: the service stops using the local route
        rooms.findViewById(R.id.athome_chk).performClick();
        assertFalse(app.mService.useLocal());
        assertEquals(R.drawable.icon_wifi0002, resourceOf(rooms, R.id.remote));
        // Checking the box again brings the local route back.
        rooms.findViewById(R.id.athome_chk).performClick();
        assertTrue(app.mService.useLocal());

        rooms.findViewById(R.id.zoneHomeProfileButton).performClick();
        // Arrive home has an action, so its button sends the event-run command with the event's
        // name in quotes and is shown selected.
        hubGets("!FqP\"" + app.getString(R.string.arrive_home) + "\"");
        assertEquals(R.drawable.arrive_sel_btn, shadowOf(rooms.findViewById(R.id.zoneHomeProfileButton).getBackground()).getCreatedFromResId());
        // "Leave home" has no actions yet: its action editor opens
        rooms.findViewById(R.id.zoneAwayProfileButton).performClick();
        assertEquals(app.getString(R.string.leave_home), nextStarted(EventActionsActivity.class).getStringExtra("eventName"));

        // the room's status bar: hub reachable, on the home network
        Home.setSSID("Home");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // WifiInfo reports the SSID wrapped in double quotes; the room still treats it as the
        // unquoted network name Home set above, as the visible home icon shows.
        shadowOf(wifi).setSSID("\"Home\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The Lounge room screen is built after the network is set, so its status bar reads the
        // connected state when it is created.
        View bar = room("Lounge").findViewById(R.id.status_bar);
        assertEquals(R.drawable.icon_wifi0001, resourceOf(bar, R.id.remote));
        assertEquals(R.drawable.icon_home1, resourceOf(bar, R.id.home));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.home).getVisibility());
    }

    @Test
    public void aPulledSequenceSettingAMoodTheRoomLacksGetsAPlaceholderMood() throws Exception {
        // The pulled account's sequence list gets one Arrive home entry whose command sets mood 2
        // in room 1.
        web.addAccount("me@example.com", "pw", WebStandIn.samplePlist("me@example.com", "pw", "Lounge").replace(
                "<key>sequences</key><array></array>",
                "<key>sequences</key><array><array><string>Arrive home</string><string>R1FmP2,00:00:00</string></array></array>"));
        Home.pullHome(app, "me@example.com", "pw", null);
        // The room lacks that mood, so the pull creates one named "Mood 2", which getMoodById(1)
        // returns.
        assertEquals("Mood 2", Home.getZoneNamed("Lounge").getMoodById(1).getName());
        // the pulled events are stored on the hub, one every 2 seconds
        hubGets("!FeP\"Arrive home\"=!R1FmP2,00:00:00");
        hubGets("!FeP\"Leave home\"=");
    }

    /**
     * Returns the drawable resource id the ImageView's current drawable was created from, read
     * through its shadow, so icons can be compared with R.drawable ids.
     */
    private static int resourceOf(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // ----- screens

    private List<EditableListItem> roomRows() {
        // Returns every child of the room list, hidden ones included, so a deleted room's row
        // still has an index here.
        ViewGroup list = (ViewGroup) Home.zonesActivity.findViewById(R.id.listItems);
        List<EditableListItem> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add((EditableListItem) list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Controller of the room screen that room() built last; a test can pause and stop it before
     * opening the room again.
     */
    private ActivityController<ZoneActivity> roomController;

    private ZoneActivity room(String name) throws Exception {
        // Each call builds a new ZoneActivity for the named room through create, start and resume.
        roomController = Robolectric.buildActivity(ZoneActivity.class, new Intent(app, ZoneActivity.class).putExtra("zoneName", name)).setup();
        // Lets 100 ms of looper time pass so that work the screen posted with a delay has run
        // before rows are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return roomController.get();
    }

    /** The header's Add: the name, then the type from the device type list. */
    private static void addDevice(ZoneActivity room, String name, int type) {
        // The right-hand header button asks for a name in an alert; pressing its positive button
        // opens the deviceTypePicker list, and picking a row adds the device.
        room.findViewById(R.id.headingRightButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.deviceName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // type is a row index of the picker, one of the constants at the top of the class.
        shadowOf((ListView) room.findViewById(R.id.deviceTypePicker)).performItemClick(type);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static List<BaseDeviceView> rows(ZoneActivity room) {
        // Only visible device views are kept, so hidden rows and children that are not device
        // views are skipped; row 0 is the room's All off mood.
        ViewGroup items = (ViewGroup) room.findViewById(R.id.zoneItems);
        List<BaseDeviceView> rows = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof BaseDeviceView && items.getChildAt(i).getVisibility() == View.VISIBLE) {
                rows.add((BaseDeviceView) items.getChildAt(i));
            }
        }
        return rows;
    }

    private static List<String> names(ZoneActivity room) {
        List<String> names = new ArrayList<>();
        for (BaseDeviceView row : rows(room)) {
            // Reads the label shown on each visible row, which the tests compare with the model's
            // names.
            names.add(((TextView) row.findViewById(R.id.name_lbl)).getText().toString());
        }
        return names;
    }

    private static List<String> names(List<Device> devices) {
        List<String> names = new ArrayList<>();
        for (Device device : devices) {
            names.add(device.getName());
        }
        return names;
    }

    /**
     * Finds a visible row by its device's name; a missing name fails the test with that name as
     * the message.
     */
    private static Device device(ZoneActivity room, String name) {
        for (BaseDeviceView row : rows(room)) {
            if (row.getDevice().getName().equals(name)) {
                return row.getDevice();
            }
        }
        throw new AssertionError(name);
    }

    /** A drag of the slider from its left end to the given fraction of its track. */
    private static void drag(SeekBar bar, float fraction) {
        // Runs 100 ms of looper time before the bar's width and height are read for the touch
        // points.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        float y = bar.getHeight() / 2f;
        float to = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // All three events share one time, so the drag counts as a single immediate gesture.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, y, 0));
    }

    private Intent nextStarted(Class<?> activity) {
        Intent intent;
        // Drains the recorded started intents until one names the wanted class; intents for other
        // activities are thrown away.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !activity.getName().equals(intent.getComponent().getClassName()));
        // A null intent means no match was found, and the test fails with the activity's simple
        // name.
        assertTrue(activity.getSimpleName(), intent != null);
        return intent;
    }

    /** Waits until the hub has received a command matching the regex (TestApp hands it to the service). */
    private void hubGets(String regex) throws InterruptedException {
        // On a timeout the error reports the regex together with every command the hub received.
        try {
            waitFor(() -> count(regex) > 0);
        } catch (AssertionError e) {
            throw new AssertionError(regex + " not in " + hub.received());
        }
    }

    private long count(String regex) {
        // Each received entry is an id, a comma, then the command, so entries look like
        // 12,!R1D1F1; String.matches must match the whole entry, so a regex has to cover the
        // entire command, with literal pipes and brackets escaped.
        return hub.received().stream().filter(r -> r.matches("\\d+," + regex)).count();
    }

    @Test
    public void aRoomStoredWithoutMoodsOpensWithItsAllOffMood() throws Exception {
        addRoom("Hall");
        // Removes the moods array of every room from the stored JSON, then tidies a comma left
        // before a closing brace.
        String house = Home.getConfigJSONString().replaceAll("\"moods\":\\[[^\\]]*\\],?", "").replace(",}", "}");
        // Overwrites the house file with the trimmed JSON before the main screen loads it.
        try (java.io.FileOutputStream out = app.openFileOutput("house.json", 0)) {
            out.write(house.getBytes("UTF-8"));
        }
        // the main screen loads the house again, as at a start
        Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        assertEquals(Arrays.asList("Hall"), Home.getZoneNames());
        // A room read without moods still opens with its All off row as its only row.
        assertEquals(Arrays.asList(app.getString(R.string.all_off)), names(room("Hall")));
    }

    @Test
    public void pairingInEditModeKeepsTheEditLayout() throws Exception {
        ZoneActivity room = loungeWithLampDimmerAndBlind();
        room.findViewById(R.id.headingLeftButton).performClick();
        // Indexed by row: on_btn for the light, slider_lyt for the dimmer and open_btn for the
        // blind.
        int[] controls = {0, R.id.on_btn, R.id.slider_lyt, R.id.open_btn};
        for (int i = 1; i <= 3; i++) {
            BaseDeviceView row = rows(room).get(i);
            row.findViewById(R.id.pair_btn).performClick();
            assertTrue(row.getDevice().isPaired());
            // the row stays in edit mode: pair button and delete icon, no controls
            assertEquals(View.VISIBLE, row.findViewById(R.id.pair_btn).getVisibility());
            assertEquals(View.GONE, row.findViewById(controls[i]).getVisibility());
            assertEquals(R.drawable.minus_btn, resourceOf(row, R.id.icon_btn));
        }
        room.findViewById(R.id.headingLeftButton).performClick();
        // Only after leaving edit mode do the paired blind's controls replace its pair button.
        assertEquals(View.VISIBLE, rows(room).get(3).findViewById(R.id.open_btn).getVisibility());
        assertEquals(View.GONE, rows(room).get(3).findViewById(R.id.pair_btn).getVisibility());
    }

    /** The room Lounge with a light, a dimmer and a blind: rows 1 to 3, after its All off mood. */
    private ZoneActivity loungeWithLampDimmerAndBlind() throws Exception {
        Home.addZone("Lounge");
        ZoneActivity room = room("Lounge");
        // The order of adding gives device numbers D1, D2 and D3, which the command regexes in the
        // tests rely on.
        addDevice(room, "Lamp", LIGHT);
        addDevice(room, "Main", DIMMER);
        addDevice(room, "Blind", BLIND);
        return room;
    }
}
