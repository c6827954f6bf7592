package com.mimeren.lightwaverf;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.ZonesActivity;
import com.mimeren.lightwaverf.model.Home;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class RoomsTest extends AppTestCase {
    @Test
    public void scratch() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        LightWaveRFActivity main = Robolectric.buildActivity(LightWaveRFActivity.class).setup().get();
        java.lang.reflect.Field f = LightWaveRFActivity.class.getDeclaredField("mLocalActivityManager");
        f.setAccessible(true);
        android.app.LocalActivityManager lam = (android.app.LocalActivityManager) f.get(main);
        System.out.println("DBG home=" + lam.getActivity("home") + " finishing=" + main.isFinishing()+ " next=" + shadowOf(app).getNextStartedActivity());
        System.out.println("DBG zones=" + Home.getZones());
        org.robolectric.android.controller.ActivityController<ZonesActivity> c = Robolectric.buildActivity(ZonesActivity.class);
        shadowOf(c.get()).setParent(main);
        ZonesActivity zones = c.setup().get();
        run(Duration.ofSeconds(1));
        System.out.println("DBG received " + hub.received());
    }
}
