/*
 * Drives several screens through Robolectric and checks what each one shows, reports or sends.
 * Wheel views are turned by synthetic one-pixel drags, a thermostat view is measured and then
 * touched at its arc edges, the settings screen gets its fixes through a shadowed LocationManager
 * and the KnownPlacesGeocoder shadow, the debug menu's first item is clicked, and the schedule
 * block editor's time picker is set by hand. Each test builds its own activity. The hub's received
 * log and the AsyncTask executor override are the state that outlives a single call, and the
 * override is undone after every test.
 */
package com.mimeren.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.DebugActivity;
import com.mimeren.lightwaverf.activity.EventActionsActivity;
import com.mimeren.lightwaverf.activity.HeatingEditActivity;
import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.SettingsActivity;
import com.mimeren.lightwaverf.container.Thermostat;
import com.mimeren.lightwaverf.container.ThermostatValue;
import com.mimeren.lightwaverf.customViews.EventActionView;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.view.ThermostatView;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The screens that use the stand-ins in stubs/ for the libraries no registry serves: the delay
 * wheels of the event screen, the thermostat arc, the settings screen's current location and the
 * debug screen's forced crash; and the schedule's time picker, which has no minute step here.
 */
public class LibraryCallersTest extends AppTestCase {

    /**
     * overrideExecutor is static, so without this reset the synchronous executor set in the
     * location test would carry over into later tests.
     */
    @After
    public void resetAsyncTasks() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void delayWheelsTurnByDraggingAndGiveTheDelay() {
        Intent intent = new Intent(app, EventActionsActivity.class)
                .putExtra("eventName", "Evening")
                .putExtra("mode", EventActionsActivity.ADDING);
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // and can be clicked.
        EventActionsActivity activity = Robolectric.buildActivity(EventActionsActivity.class, intent).setup().get();

        // The delay button brings up the wheel panel, and all three wheels start at zero.
        activity.findViewById(R.id.delay_btn).performClick();
        assertEquals("00:00:00", activity.getTimeString());

        // Dragging up brings later items, dragging down earlier ones; the wheels wrap round.
        turn(activity.findViewById(R.id.hours), 2);
        // Turning minutes down one from 0 wraps to 59, so hours up 2, minutes down 1 and seconds
        // up 5 give 02:59:05.
        turn(activity.findViewById(R.id.mins), -1);
        turn(activity.findViewById(R.id.secs), 5);
        assertEquals("02:59:05", activity.getTimeString());

        // Held before done_btn is pressed so the row that done adds can be read afterwards as the
        // last child.
        ViewGroup actions = (ViewGroup) activity.findViewById(R.id.actions_lyt);
        activity.findViewById(R.id.delay_time_view).findViewById(R.id.done_btn).performClick();
        EventActionView delay = (EventActionView) actions.getChildAt(actions.getChildCount() - 1);
        assertTrue(delay.isDelay());
        assertEquals("02:59:05", delay.getDelay());
    }

    /** One vertical drag, a pixel at a time, until the wheel has moved by items (up if positive). */
    private static void turn(View wheel, int items) {
        // Every event in the gesture uses this single timestamp, so only the y position changes
        // between events.
        long time = SystemClock.uptimeMillis();
        // The start point is arbitrary; each step moves y by one pixel, decreasing it (upward)
        // when items is positive.
        float y = 500;
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        int changes = 0;
        // Only changes of the current item are counted, so the loop stops as soon as the wheel has
        // moved the asked number of items; for items = -1 it stops after the first step that
        // changes the item.
        int last = currentItem(wheel);
        // The 5000-step cap ends the drag if the wheel never moves far enough, and the assertion
        // below then shows the shortfall.
        for (int i = 0; i < 5000 && changes < Math.abs(items); i++) {
            y -= Math.signum(items);
            wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10, y, 0));
            if (currentItem(wheel) != last) {
                last = currentItem(wheel);
                changes++;
            }
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(Math.abs(items), changes);
    }

    private static int currentItem(View wheel) {
        // The hours, mins and secs views must be WheelView; any other view here throws
        // ClassCastException.
        return ((kankan.wheel.widget.WheelView) wheel).getCurrentItem();
    }

    @Test
    public void arcSetsTheThermostatValue() {
        // A bare Activity hosts the view, so the test depends on ThermostatView alone and not on
        // any screen layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThermostatView thermostat = new ThermostatView(activity);
        activity.setContentView(thermostat);
        thermostat.setTargetValue(new ThermostatValue(20f, 1, 40f), 1);
        final List<Float> reported = new ArrayList<Float>();
        // Records every value the view reports; the list is read only after the main looper has
        // been idled.
        thermostat.registerOnValueChangeListener(new ThermostatView.OnValueChangeListener() {
            @Override
            public void onChange(ThermostatValue value, boolean isVisible) {
                reported.add(value.getValue());
            }
        }, 0);
        // Measuring and laying out at 800 by 800 gives the arc a real size; without this
        // getWidth() would be 0 and the edge touches below would land on the same point.
        thermostat.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        thermostat.layout(0, 0, 800, 800);

        View arc = thermostat.findViewById(R.id.seekArc);
        TextView label = (TextView) thermostat.findViewById(R.id.targetValue);
        // A touch on the right of the arc raises the value from 20, one on the left lowers it.
        touch(arc, arc.getWidth() - 1, arc.getHeight() / 2f);
        // Read straight after the touch, with no idling, so the view's own value is updated
        // synchronously.
        float right = thermostat.getTargetValue().getValue();
        assertTrue(right > 20f && right <= 40f);
        touch(arc, 0, arc.getHeight() / 2f);
        float left = thermostat.getTargetValue().getValue();
        assertTrue(left < 20f && left >= 0f);
        // The label must equal the SHORT formatting of a value built from the new reading with the
        // same other arguments as the start value.
        assertEquals(new ThermostatValue(left, 1, 40f).getValueFormatted(activity, ThermostatValue.Format.SHORT), label.getText().toString());
        // Runs anything the view posted to the main looper before the last reported value is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Float.valueOf(left), reported.get(reported.size() - 1));

        // The plus button moves the arc, whose callback refreshes the label.
        String before = label.getText().toString();
        thermostat.findViewById(android.R.id.button2).performClick();
        // Plus adds 0.5 to the value the left touch set; the 0.001 delta absorbs float rounding.
        assertEquals(left + 0.5f, thermostat.getTargetValue().getValue(), 0.001f);
        assertNotEquals(before, label.getText().toString());
        ShadowLooper.idleMainLooper();
        assertEquals(left + 0.5f, reported.get(reported.size() - 1), 0.001f);
    }

    private static void touch(View view, float x, float y) {
        // Down and up at the same point and time make a tap rather than a drag.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = KnownPlacesGeocoder.class)
    public void deviceLocationReachesTheSettingsScreen() throws Exception {
        // GPS is enabled with a last known fix at latitude 51.5074, which the geocoder shadow maps
        // to London.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(51.5074, -0.1278));
        // Any AsyncTask the screen starts then runs inside execute, so its result is already
        // posted when the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The main screen sets up Home, where the settings screen stores the location.
        Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        // The main screen is built first because the settings screen stores the location in Home,
        // which that screen sets up.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TextView label = (TextView) activity.findViewById(R.id.location_lbl);

        // The location permission is asked for; refused, the location stays unknown, with no error.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Exactly one permission, fine location, is requested.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(request.requestedPermissions));
        // The denial is handed straight to the activity, as the system would do once the
        // permission dialog closes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        ShadowLooper.idleMainLooper();
        assertTrue(label.getText().toString(), label.getText().toString().startsWith("Location: Current (unknown, unknown)"));
        // Saving with no known location shows a single toast asking for location services.
        activity.findViewById(R.id.saveGPS_btn).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.enable_location_services), ShadowToast.getTextOfLatestToast());

        // Granted, the client connects.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted on the application first, so any permission check the activity
        // makes while handling the result passes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        ShadowLooper.idleMainLooper();
        // The last known fix at 51.5074 is above 50, so the geocoder answers London.
        assertTrue(label.getText().toString(), label.getText().toString().startsWith("Location: Current (London, United Kingdom)"));

        // A new fix from the device follows.
        shadowOf(locationManager).simulateLocation(location(48.8566, 2.3522));
        ShadowLooper.idleMainLooper();
        // 48.8566 is not above 50, so the new fix is geocoded as Paris.
        assertTrue(label.getText().toString(), label.getText().toString().startsWith("Location: Current (Paris, France)"));

        // "Save GPS location", confirmed, stores it as the home location, sends it to the hub and shows it.
        activity.findViewById(R.id.saveGPS_btn).performClick();
        // Confirming the dialog stores the location, sends it and updates the label.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each coordinate is sent to two decimals and padded to three integer digits: 48.8566
        // becomes 048.86 and 2.3522 becomes 002.35.
        waitFor(() -> hub.received().stream().anyMatch(r -> r.endsWith(",!FpP\"048.86,002.35\"")));
        assertEquals("Location: Current (Paris, France)\nAccount (Paris, France)", label.getText().toString());
        // Home keeps the same padded two-decimal strings that went to the hub.
        assertEquals("048.86", Home.getLat());
        assertEquals("002.35", Home.getLon());
        assertEquals("Paris", Home.getCity());
        assertEquals("France", Home.getCountry());
    }

    private static Location location(double latitude, double longitude) {
        // Builds a GPS-provider fix stamped with the current wall-clock time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A geocoder that knows two places: north of 50 degrees is London, the rest Paris. */
    @Implements(Geocoder.class)
    public static class KnownPlacesGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reporting true makes Geocoder.isPresent() say a geocoder is available, so the screen
            // asks this shadow for addresses.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.UK);
            // The test is strictly greater than 50: 51.5074 gives London, 48.8566 gives Paris.
            boolean london = latitude > 50;
            address.setLocality(london ? "London" : "Paris");
            address.setCountryName(london ? "United Kingdom" : "France");
            List<Address> addresses = new ArrayList<Address>();
            addresses.add(address);
            return addresses;
        }
    }

    @Test
    public void debugMenuForceCrashThrows() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // clickMenuItem must throw; if it returns, the test fails.
        try {
            // "Force Crash" is the menu's item 0.
            shadowOf(activity).clickMenuItem(0);
            fail("Force Crash returned");
        } catch (RuntimeException expected) {
            // The top stack frame must belong to the named class, so the exception has to come
            // from that class and not from elsewhere in the app.
            assertEquals("com.crashlytics.android.Crashlytics", expected.getStackTrace()[0].getClassName());
        }
    }

    @Test
    public void scheduleBlockTimesAreQuarterHours() {
        // The thermostat is passed only as the intent's device extra; it is never added to the app
        // or the hub.
        Thermostat hall = new Thermostat();
        hall.setRoom(1);
        hall.setSerial("A10001");
        hall.setName("Hall");
        hall.setLinked(true);
        Intent open = new Intent(app, HeatingEditActivity.class).putExtra("device", hall);
        HeatingEditActivity edit = Robolectric.buildActivity(HeatingEditActivity.class, open).setup().get();
        // A tap at 12:00 (6 hours below the 6am top) opens the block editor.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 6 * ViewHelper.getDp(app, 85), 0);
        // onTouchEvent is called directly with a lone ACTION_UP, so no down event comes before it.
        edit.findViewById(R.id.heating_day).onTouchEvent(tap);
        ShadowLooper.idleMainLooper();

        // The picker gives any minute; 14:52 is taken as 14:45.
        edit.findViewById(R.id.toTime).performClick();
        ShadowLooper.idleMainLooper();
        // The picker fragment is found by its tag "TimePicker", which is added when toTime is
        // clicked.
        TimePickerDialog picker = (TimePickerDialog) edit.getSupportFragmentManager().findFragmentByTag("TimePicker");
        ((RadialPickerLayout) picker.getView().findViewById(com.fourmob.datetimepicker.R.id.time_picker)).setTime(14, 52);
        picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
        ShadowLooper.idleMainLooper();
        // The pattern accepts both 24-hour 14:45 and 12-hour 2:45 renderings, with any text around
        // them.
        String to = ((TextView) edit.findViewById(R.id.toTime)).getText().toString();
        assertTrue(to, to.matches("(.*\\D)?(14|2):45\\D*"));
    }
}
