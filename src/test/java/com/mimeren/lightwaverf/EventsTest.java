package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.EventActionsActivity;
import com.mimeren.lightwaverf.activity.EventDevicesActivity;
import com.mimeren.lightwaverf.activity.EventsActivity;
import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.customViews.EventDeviceView;
import com.mimeren.lightwaverf.model.Home;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.time.Duration;

public class EventsTest extends AppTestCase {
    private static final String HOUSE = "{\"key\":\"\",\"users\":[],\"address\":{\"line1\":\"\",\"line2\":\"\",\"city\":\"\","
            + "\"postcode\":\"\",\"country\":\"\",\"geoLocation\":{\"lat\":\"\",\"lon\":\"\"}},\"config\":{\"version\":1,"
            + "\"unitPricing\":{\"elec\":9,\"gas\":5,\"impkwh\":1000},\"zones\":[{\"name\":\"Lounge\",\"id\":0,\"devices\":["
            + "{\"id\":0,\"name\":\"Lamp\",\"type\":\"light-dimmer\",\"assumedState\":0,\"lastOnState\":16,\"isPaired\":true},"
            + "{\"id\":1,\"name\":\"Fan\",\"type\":\"socket\",\"assumedState\":0,\"lastOnState\":1,\"isPaired\":true},"
            + "{\"id\":2,\"name\":\"Strip\",\"type\":\"colour-leds\",\"assumedState\":0,\"lastOnState\":1,\"isPaired\":true}],\"moods\":[]}],"
            + "\"events\":[{\"name\":\"Arrive Home\",\"id\":0,\"actions\":[]},{\"name\":\"Leave Home\",\"id\":1,\"actions\":[]}],"
            + "\"timers\":[],\"profiles\":[]}}";

    @Before
    public void openHouse() throws Exception {
        try (FileOutputStream out = app.openFileOutput("house.json", 0)) {
            out.write(HOUSE.getBytes("UTF-8"));
        }
        Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        System.out.println("EVENTS " + Home.getEventNames());
    }

    @Test
    public void addEvent() throws Exception {
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        events.addEvent();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.deviceName)).setText("Evening");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(events).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + next.getExtras());
        EventDevicesActivity devices = Robolectric.buildActivity(EventDevicesActivity.class, next).setup().get();
        android.view.ViewGroup lyt = (android.view.ViewGroup) devices.findViewById(R.id.products_lyt);
        for (int i = 0; i < lyt.getChildCount(); i++) {
            if (lyt.getChildAt(i) instanceof EventDeviceView) {
                EventDeviceView v = (EventDeviceView) lyt.getChildAt(i);
                System.out.println("ROW " + v.getDevice().getName());
                v.findViewById(R.id.event_device_chk).performClick();
                v.findViewById(R.id.event_device_on_rb).performClick();
            }
        }
        shadowOf(devices).clickMenuItem(android.view.Menu.FIRST);
        next = shadowOf(events).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + next.getExtras());
        EventActionsActivity actions = Robolectric.buildActivity(EventActionsActivity.class, next).setup().get();
        shadowOf(actions).clickMenuItem(android.view.Menu.FIRST);
        run(Duration.ofMillis(1500));
        System.out.println("HUB " + hub.received());
        System.out.println("EVENTS " + Home.getEventNames());
    }
}
