package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.HeatingActivity;
import com.mimeren.lightwaverf.activity.HeatingEditActivity;
import com.mimeren.lightwaverf.container.Device;
import com.mimeren.lightwaverf.container.Thermostat;
import com.mimeren.lightwaverf.container.ThermostatScheduleBlock;
import com.mimeren.lightwaverf.helpers.ViewHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * From the heating list, opens a linked thermostat in the edit screen and edits it against the
 * hub stand-in on loopback.
 */
public class HeatingEditTest extends AppTestCase {
    private ActivityController<HeatingActivity> mList;
    private ActivityController<HeatingEditActivity> mEdit;

    @Before
    public void setUp() throws Exception {
        // the first poll finds the hub and its heating firmware
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());

        Thermostat hall = new Thermostat();
        hall.setRoom(1);
        hall.setSerial("A10001");
        hall.setName("Hall");
        hall.setLinked(true);
        app.addDevice(hall);
        hub.addHeating(1, "tmr1ch", "A10001", 20.0f, 22.0f);

        mList = Robolectric.buildActivity(HeatingActivity.class).setup();
        waitFor(() -> listView().getAdapter().getCount() == 1);
        shadowOf(listView()).performItemClick(0);
        Intent open = shadowOf(mList.get()).getNextStartedActivity();
        mList.pause().stop();
        mEdit = Robolectric.buildActivity(HeatingEditActivity.class, open).setup();
    }

    @Test
    public void settingTheTargetThenTheScheduleSendsThemAndTheListShowsTheTarget() throws Exception {
        // the new thermostat's target is 22 °C; minus lowers it by 0.5
        mEdit.get().findViewById(R.id.thermostat).findViewById(android.R.id.button1).performClick();
        waitFor(() -> hub.received().stream().anyMatch(r -> r.matches("\\d+,!R1DhF\\*tP21\\.5")));
        // the hub's state after the target clears the updating mark; then a schedule block at 12:00
        waitFor(() -> app.getDevices().stream().noneMatch(Device::isUpdating));
        addBlockAtNoon();
        waitFor(() -> hub.received().stream().anyMatch(r -> r.matches("\\d+,!R1DhF\\*s=.*S12:00,E13:00\\|Saving\\|Profile")));

        mEdit.pause().stop().destroy();
        mList.start().resume();
        // the list reloads the saved device: each change saved it as updating; the hub's state that
        // follows each one has the new target, which the row shows without a refresh
        shadowOf(getMainLooper()).idle();
        waitFor(() -> listView().getChildCount() == 1 && targetValue().getVisibility() == View.VISIBLE
                && targetValue().getText().toString().contains("21.5"));
        assertEquals(1, hub.received().stream().filter(r -> r.matches("\\d+,!R1F\\*r")).count());
    }

    @Test
    public void addingAScheduleBlockSendsTheProfile() throws Exception {
        addBlockAtNoon();
        waitFor(() -> hub.received().stream()
                .anyMatch(r -> r.matches("\\d+,!R1DhF\\*s=N\\d,B25\\.0,Y15\\.0,.*T22\\.0,S12:00,E13:00\\|Saving\\|Profile")));
        // back on the edit screen the day shows its two default blocks and the new one
        assertEquals(3, ((ViewGroup) mEdit.get().findViewById(R.id.heating_day)).getChildCount());
    }

    @Test
    public void deletingSendsTheDeleteAndEmptiesTheList() throws Exception {
        shadowOf(mEdit.get()).clickMenuItem(R.id.action_discard);
        shadowOf(getMainLooper()).idle();
        Dialog confirm = ((DialogFragment) mEdit.get().getSupportFragmentManager().findFragmentByTag("MessageDialog")).getDialog();
        confirm.findViewById(android.R.id.button1).performClick();
        assertTrue(mEdit.get().isFinishing());

        waitFor(() -> hub.received().stream().anyMatch(r -> r.matches("\\d+,!R1F\\*xU")));

        mEdit.pause().stop().destroy();
        mList.start().resume();
        waitFor(() -> listView().getAdapter().getCount() == 0);
    }

    /** A tap at 12:00 (6 hours below the 6am top) opens the block editor; "add" saves 12:00-13:00. */
    private void addBlockAtNoon() {
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 6 * ViewHelper.getDp(app, 85), 0);
        mEdit.get().findViewById(R.id.heating_day).onTouchEvent(tap);
        shadowOf(getMainLooper()).idle();
        mEdit.get().findViewById(R.id.action_button_positive).performClick();
    }

    private TextView targetValue() {
        return (TextView) listView().getChildAt(0).findViewById(R.id.targetValue);
    }

    private ListView listView() {
        return (ListView) mList.get().findViewById(android.R.id.list);
    }

    @Test
    public void tappingABlockOpensThatBlockWhenAnEarlierOneHasNoView() {
        // 05:00 to 07:00 is kept as 29:00 to 07:00: it ends before it starts and gets no view, so
        // the day's second view is the default 17:00-22:00 block
        Thermostat den = new Thermostat();
        den.setRoom(2);
        den.setName("Den");
        for (int profile = 1; profile <= 7; profile++) {
            den.getScheduleBlocksForProfile(profile).add(0,
                    new ThermostatScheduleBlock(29 * 3600000L, 7 * 3600000L, profile - 1, 20f, 1));
        }
        Intent open = new Intent(app, HeatingEditActivity.class).putExtra("device", den);
        HeatingEditActivity edit = Robolectric.buildActivity(HeatingEditActivity.class, open).setup().get();
        ((ViewGroup) edit.findViewById(R.id.heating_day)).getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        String to = ((TextView) edit.findViewById(R.id.toTime)).getText().toString();
        assertTrue(to, to.matches("(.*\\D)?(22|10):00\\D*"));
    }
}
