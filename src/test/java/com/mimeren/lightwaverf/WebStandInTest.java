package com.mimeren.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.LoginActivity;
import com.mimeren.lightwaverf.model.DawnDusk;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.Zone;
import com.mimeren.lightwaverf.rfSettings.RemoteSettings;
import com.mimeren.lightwaverf.stubs.WebStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.shredzone.commons.suncalc.SunTimes;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The app's web calls answered by the stand-in on loopback, through the web base setting.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = WebStandInTest.App.class)
public class WebStandInTest {
    /**
     * The app binds its network service as it starts, so the service is made ready for binding
     * first; hub commands go to a loopback port where nothing listens.
     */
    public static class App extends LightWaveApp {
        static ServiceController<NetworkService> sService;

        @Override
        public void onCreate() {
            Config.setHubAddress(this, "127.0.0.1:19769");
            sService = Robolectric.buildService(NetworkService.class);
            shadowOf(this).setComponentNameAndServiceForBindService(
                    new ComponentName(this, NetworkService.class), sService.get().onBind(null));
            super.onCreate();
            sService.create();
        }
    }

    private static final String EMAIL = "owner@home.test";
    private static final String PASSWORD = "1234";

    private final WebStandIn mStandIn = new WebStandIn();
    private LightWaveRFActivity mMain;

    @Before
    public void setUp() throws Exception {
        LightWaveApp app = (LightWaveApp) RuntimeEnvironment.getApplication();
        mStandIn.start(0);
        mStandIn.addAccount(EMAIL, PASSWORD, WebStandIn.samplePlist(EMAIL, PASSWORD, "Lounge", "Kitchen"));
        Config.setWebBase(app, mStandIn.getBase());
        // The main screen sets up Home, then sends a user who isn't logged in to the login screen.
        mMain = Robolectric.buildActivity(LightWaveRFActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mStandIn.stop();
        App.sService.destroy();
    }

    @Test
    public void loginLoadsTheRoomsAndSavedSettingsComeBackAfterTheHouseIsCleared() throws Exception {
        login(PASSWORD);
        waitFor(Home::getLoggedIn);
        assertEquals(List.of("Lounge", "Kitchen"), zoneNames());

        BlockingQueue<Integer> pushed = new LinkedBlockingQueue<>();
        Home.pushHome(mMain, new RemoteSettings.Callback() {
            public void onSuccess() {
                pushed.add(200);
            }

            public void onError(int error) {
                pushed.add(error);
            }
        });
        assertEquals(Integer.valueOf(200), pushed.poll(10, TimeUnit.SECONDS));
        assertTrue(mStandIn.getSettings(EMAIL).contains("settingsv2"));

        Home.clearHouse();
        Home.pullHome(mMain, EMAIL, PASSWORD, null);
        assertEquals(List.of("Lounge", "Kitchen"), zoneNames());
    }

    @Test
    public void dawnAndDuskComeFromTheLocationGiven() throws Exception {
        DawnDusk.init(mMain);
        RemoteSettings.getDawnDusk(55.95f, -3.19f, 0);
        waitFor(DawnDusk::checkDawnDusk);

        ZoneOffset zone = ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getRawOffset() / 1000);
        SunTimes edinburgh = SunTimes.compute().timezone(zone).today().at(55.95, -3.19).execute();
        DateTimeFormatter hoursMinutes = DateTimeFormatter.ofPattern("HH:mm");
        assertEquals(edinburgh.getRise().format(hoursMinutes), DawnDusk.getDawn());
        assertEquals(edinburgh.getSet().format(hoursMinutes), DawnDusk.getDusk());
    }

    private void login(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_email)).setText(EMAIL);
        ((TextView) login.findViewById(R.id.login_pwd)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** The login runs in an AsyncTask; its result reaches the main looper, which is idled here. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> zoneNames() {
        List<String> names = new ArrayList<>();
        for (Zone zone : Home.getZones()) {
            names.add(zone.getName());
        }
        return names;
    }
}
