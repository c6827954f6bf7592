package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.CodeActivity;
import com.mimeren.lightwaverf.activity.IntroActivity;
import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.LoginActivity;
import com.mimeren.lightwaverf.activity.RegisterActivity;
import com.mimeren.lightwaverf.activity.RegisterLwlActivity;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.stubs.WebStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Logging in, registering a hub and switching between the accounts stored on the phone, against
 * the hub and web stand-ins.
 */
public class AccountsTest extends AppTestCase {
    private static final String EMAIL = "owner@home.test";
    private static final String PASSWORD = "1234";

    /** Starts as the launcher does: the main screen, with nobody logged in, opens the login. */
    private LoginActivity openLogin() {
        Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void demoLoginOpensTheMainScreenWithoutTheServer() {
        LoginActivity login = openLogin();
        ((TextView) login.findViewById(R.id.login_email)).setText("demo");
        ((TextView) login.findViewById(R.id.login_pwd)).setText("0000");
        login.findViewById(R.id.login_btn).performClick();

        Intent main = nextStarted();
        assertEquals(LightWaveRFActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(Home.getLoggedIn());
        assertTrue(Home.getDemoMode());
        assertEquals(login.getString(R.string.message16), ShadowToast.getTextOfLatestToast());
        assertFalse(Robolectric.buildActivity(LightWaveRFActivity.class, main).setup().get().isFinishing());
    }

    @Test
    public void scratchCodeSentOnMainThread() {
        openLogin();
        Home.setMac("74:0A:BC:01:02:03", false);
        Robolectric.buildActivity(CodeActivity.class).setup();
        System.out.println("SCRATCH pin right after onCreate: " + web.getPin("74:0A:BC:01:02:03"));
    }
}
