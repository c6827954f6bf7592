package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.LoginActivity;
import com.mimeren.lightwaverf.activity.SettingsActivity;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.stubs.WebStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.TimeZone;

public class SettingsTest extends AppTestCase {
    static final String EMAIL = "owner@home.test", PASSWORD = "1234";

    @Test
    public void scratch() throws Exception {
        web.addAccount(EMAIL, PASSWORD, WebStandIn.samplePlist(EMAIL, PASSWORD, "Lounge", "Kitchen"));
        LightWaveRFActivity main = Robolectric.buildActivity(LightWaveRFActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_email)).setText(EMAIL);
        ((TextView) login.findViewById(R.id.login_pwd)).setText(PASSWORD);
        long t = System.currentTimeMillis();
        login.findViewById(R.id.login_btn).performClick();
        for (int i = 0; i < 4; i++) { run(Duration.ofSeconds(2));
          for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            String st = java.util.Arrays.toString(e.getValue());
            if (st.contains("lightwaverf")) System.out.println("DUMP " + e.getKey().getName() + " " + st.substring(0, Math.min(1500, st.length())));
          } }
        waitFor(Home::getLoggedIn);
        System.out.println("LOGIN took " + (System.currentTimeMillis() - t));
        run(Duration.ofMillis(500));
        System.out.println("HUB0 " + hub.received());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((TextView) s.findViewById(R.id.name_txt)).setText("Cottage");
        s.findViewById(R.id.name_btn).performClick();
        ((TextView) s.findViewById(R.id.elecrate_txt)).setText("0.21");
        s.findViewById(R.id.elecrate_btn).performClick();
        ((TextView) s.findViewById(R.id.impkwh_txt)).setText("1000");
        s.findViewById(R.id.impkwh_btn).performClick();
        s.findViewById(R.id.wifi_btn).performClick();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        s.findViewById(R.id.saveTimeZone_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(Duration.ofSeconds(2));
        System.out.println("HUB1 " + hub.received());
        System.out.println("NAME " + Home.getName() + " RATE " + Home.getElecRate() + " IMP " + Home.getImpKwh() + " TZ " + Home.getTimeZone());
    }
}
