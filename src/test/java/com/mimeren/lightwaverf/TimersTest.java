package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.TimersActivity;
import com.mimeren.lightwaverf.customViews.TimerView;
import com.mimeren.lightwaverf.model.Home;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.time.Duration;

public class TimersTest extends AppTestCase {
    private static final String HOUSE = "{'key':'','users':[],'address':{'line1':'','line2':'','city':'','postcode':'','country':'',"
            + "'geoLocation':{'lat':'','lon':''}},'config':{'version':1,'lat':'55.95','lon':'-3.19','unitPricing':{'elec':9,'gas':5,'impkwh':1000},"
            + "'zones':[{'name':'Lounge','id':0,'moods':[],'devices':["
            + "{'id':0,'name':'Lamp','type':'light-dimmer','assumedState':0,'lastOnState':16,'isPaired':true},"
            + "{'id':1,'name':'Strip','type':'colour-leds','assumedState':0,'lastOnState':1,'isPaired':true}]}],"
            + "'events':[{'name':'Arrive Home','id':0,'actions':[]},{'name':'Leave Home','id':1,'actions':[]},{'name':'Morning','id':3,'actions':[]}],"
            + "'timers':[" + timer("!FiP\\\"T1\\\"=!R1D1F1,T07:00,Dmtwtfss", true) + "," + timer("!FiP\\\"T2\\\"=!FqP\\\"Morning\\\",T06:30,Dmtwtfxx", true)
            + "," + timer("!FiP\\\"T3\\\"=!R1D2F0,T23:00,Dxxxxxss", false) + "],'profiles':[]}}";

    private static String timer(String command, boolean active) {
        return "{'when':'x','cmd':'" + command + "','active':" + active + "}";
    }

    @Before
    public void openHouse() throws Exception {
        try (FileOutputStream out = app.openFileOutput("house.json", 0)) {
            out.write(HOUSE.replace('\'', '"').getBytes("UTF-8"));
        }
        Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());
    }

    @Test
    public void scratch() throws Exception {
        TimersActivity timers = Robolectric.buildActivity(TimersActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) timers.findViewById(R.id.timers_lyt);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TimerView row = (TimerView) rows.getChildAt(i);
            System.out.println("DBG row " + ((TextView) row.findViewById(R.id.name_txt)).getText() + " / " + ((TextView) row.findViewById(R.id.details_txt)).getText()
                + " bg=" + (row.getBackground() instanceof ColorDrawable ? Integer.toHexString(((ColorDrawable) row.getBackground()).getColor()) : "-") + " name=" + row.getTimer().name + " cmd=" + row.getTimer().cmd);
        }
        timers.setEditMode(true);
        rows.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        rows.getChildAt(2).findViewById(R.id.up_btn).performClick();
        run(Duration.ofMillis(300));
        for (int i = 0; i < rows.getChildCount(); i++) {
            TimerView row = (TimerView) rows.getChildAt(i);
            System.out.println("DBG after " + row.getTimer().name + " vis=" + row.getVisibility());
        }
        System.out.println("DBG home " + Home.getTimers().get(0).name + Home.getTimers().get(1).name);
        System.out.println("DBG received " + hub.received());
    }
}
