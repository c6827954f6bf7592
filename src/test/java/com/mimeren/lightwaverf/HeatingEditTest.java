package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.HeatingActivity;
import com.mimeren.lightwaverf.activity.HeatingEditActivity;
import com.mimeren.lightwaverf.container.Thermostat;
import com.mimeren.lightwaverf.container.ThermostatDevice;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.mimeren.lightwaverf.stubs.HubStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * From the heating list, opens a linked thermostat in the edit screen and edits it against the
 * hub stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class HeatingEditTest {
    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private LightWaveApp mApp;
    private HubStandIn mHub;
    private ActivityController<HeatingActivity> mList;
    private ActivityController<HeatingEditActivity> mEdit;

    @Before
    public void setUp() throws Exception {
        mApp = (LightWaveApp) RuntimeEnvironment.getApplication();
        // each test has a new application, but LightWaveApp keeps the first one it was given
        Field singleton = LightWaveApp.class.getDeclaredField("mSingleton");
        singleton.setAccessible(true);
        singleton.set(null, mApp);
        Config.setHubAddress(mApp, "127.0.0.1:19760");
        mHub = new HubStandIn("127.0.0.1", 19760);
        mHub.start();
        // the first poll finds the hub and its heating firmware
        waitFor(() -> mApp.mService != null && mApp.mService.isSwitchAvailable());

        Thermostat hall = new Thermostat();
        hall.setRoom(1);
        hall.setSerial("A10001");
        hall.setName("Hall");
        hall.setLinked(true);
        mApp.addDevice(hall);

        mList = Robolectric.buildActivity(HeatingActivity.class).setup();
        waitFor(() -> listView().getAdapter().getCount() == 1);
        shadowOf(listView()).performItemClick(0);
        Intent open = shadowOf(mList.get()).getNextStartedActivity();
        mList.pause().stop();
        mEdit = Robolectric.buildActivity(HeatingEditActivity.class, open).setup();
    }

    @After
    public void tearDown() {
        mHub.stop();
        mApp.mService.onDestroy();
    }

    @Test
    public void settingTheTargetSendsItAndTheListShowsIt() throws Exception {
        // the new thermostat's target is 22 °C; minus lowers it by 0.5
        mEdit.get().findViewById(R.id.thermostat).findViewById(android.R.id.button1).performClick();
        waitFor(() -> mHub.received().stream().anyMatch(r -> r.matches("\\d+,!R1DhF\\*tP21\\.5")));

        mEdit.pause().stop().destroy();
        mList.start().resume();
        waitFor(() -> ((ThermostatDevice) listView().getAdapter().getItem(0)).getTargetValue().getValue() == 21.5f);
        shadowOf(getMainLooper()).idle();
        String shown = ((TextView) listView().getChildAt(0).findViewById(R.id.targetValue)).getText().toString();
        assertTrue(shown, shown.contains("21.5"));
    }

    @Test
    public void addingAScheduleBlockSendsTheProfile() throws Exception {
        // a tap at 12:00 (6 hours below the 6am top) opens the block editor; "add" saves 12:00-13:00
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 6 * ViewHelper.getDp(mApp, 85), 0);
        mEdit.get().findViewById(R.id.heating_day).onTouchEvent(tap);
        shadowOf(getMainLooper()).idle();
        mEdit.get().findViewById(R.id.action_button_positive).performClick();
        waitFor(() -> mHub.received().stream()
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

        // the list sends "!R1F*xU" through the service's start command
        Intent intent;
        do {
            intent = shadowOf(mApp).getNextStartedService();
        } while (!"!R1F*xU".equals(intent.getStringExtra("EXTRA_COMMAND")));
        mApp.mService.onStartCommand(intent, 0, 1);
        waitFor(() -> mHub.received().stream().anyMatch(r -> r.matches("\\d+,!R1F\\*xU")));

        mEdit.pause().stop().destroy();
        mList.start().resume();
        waitFor(() -> listView().getAdapter().getCount() == 0);
    }

    private ListView listView() {
        return (ListView) mList.get().findViewById(android.R.id.list);
    }

    /**
     * Lets the main looper's clock keep pace with real time until the condition holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }
}
