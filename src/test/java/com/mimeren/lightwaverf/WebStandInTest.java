package com.mimeren.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.LoginActivity;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.Zone;
import com.mimeren.lightwaverf.rfSettings.RemoteSettings;
import com.mimeren.lightwaverf.stubs.WebStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's web calls answered by the stand-in on loopback, through the web base setting.
 */
public class WebStandInTest extends AppTestCase {
    private static final String EMAIL = "owner@home.test";
    private static final String PASSWORD = "1234";

    private LightWaveRFActivity mMain;

    @Before
    public void setUp() throws Exception {
        // The account has to exist before the login or pull that the tests start, or the settings
        // request would be refused with "no".
        web.addAccount(EMAIL, PASSWORD, WebStandIn.samplePlist(EMAIL, PASSWORD, "Lounge", "Kitchen"));
        // The main screen sets up Home, then sends a user who isn't logged in to the login screen.
        mMain = Robolectric.buildActivity(LightWaveRFActivity.class).setup().get();
    }

    @Test
    public void loginLoadsTheRoomsAndSavedSettingsComeBackAfterTheHouseIsCleared() throws Exception {
        login(PASSWORD);
        // Rooms are read only once Home reports a login, so the assertion below sees what the
        // login loaded.
        waitFor(Home::getLoggedIn);
        assertEquals(List.of("Lounge", "Kitchen"), zoneNames());

        // The queue hands the callback's outcome to the test thread: 200 stands for success and
        // anything else is the error code. poll gives null after 10 seconds with no callback,
        // which fails the check.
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
        // The sample plist has no settingsv2 key, so finding it proves that the stored settings
        // are the app's push.
        assertTrue(web.getSettings(EMAIL).contains("settingsv2"));

        // Clearing first means the rooms checked next can only come from the settings the push
        // stored.
        Home.clearHouse();
        Home.pullHome(mMain, EMAIL, PASSWORD, null);
        assertEquals(List.of("Lounge", "Kitchen"), zoneNames());
    }

    private void login(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_email)).setText(EMAIL);
        ((TextView) login.findViewById(R.id.login_pwd)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /**
     * Keeps Home's zone order, so the assertions check order as well as names.
     */
    private static List<String> zoneNames() {
        List<String> names = new ArrayList<>();
        for (Zone zone : Home.getZones()) {
            names.add(zone.getName());
        }
        return names;
    }

    @Test
    public void emptySettingsLoadNoRoomsAndAStoredDisplayOrderKeepsTheRoomsDevicesOnce() throws Exception {
        // The empty string is stored as settings, so the pull gets a 200 with an empty body and
        // must load no rooms.
        web.addAccount("new@home.test", PASSWORD, "");
        Home.pullHome(mMain, "new@home.test", PASSWORD, null);
        assertEquals(List.of(), zoneNames());

        // the order lists a type the app doesn't know and a device the room lacks
        web.addAccount(EMAIL, PASSWORD, WebStandIn.samplePlist(EMAIL, PASSWORD, "Lounge").replace("</dict></plist>",
                "<key>settingsv2</key><dict><key>zonesDisplayOrderById</key><array><dict><key>aId</key><integer>1</integer>"
                + "<key>bName</key><string>Lounge</string><key>deviceDisplayOrderById</key><array>"
                + "<string>device</string><integer>2</integer><string>lamp</string><integer>1</integer>"
                + "<string>device</string><integer>1</integer><string>device</string><integer>3</integer>"
                + "</array></dict></array></dict></dict></plist>"));
        Home.pullHome(mMain, EMAIL, PASSWORD, null);
        List<String> devices = new ArrayList<>();
        // The sample gives Lounge "Light" in slot 1 and "Socket" in slot 2. So the ids 2 and 1
        // yield Socket, then Light. The lamp entry and id 3 add nothing.
        for (Device device : Home.getZoneNamed("Lounge").getDevices()) {
            devices.add(device.getName());
        }
        assertEquals(List.of("Socket", "Light"), devices);
        assertTrue(Home.pushHome(mMain));
    }
}
