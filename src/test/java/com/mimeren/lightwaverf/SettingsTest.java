/*
 * Drives the settings screen, the More list, and the help, intro and offline screens. The checks
 * read Home and Config, the commands the hub object recorded, the web account's settings and the
 * started intents. start() builds the main screen so that Home is set up. When asked, it also logs
 * in through the login screen and waits until the login sync has sent the account's events.
 * commands() strips ids and polls from the hub's record after a given mark, so a test compares
 * only the traffic its own taps caused. After each test the default time zone and the debug flag
 * are put back, because tests change them globally.
 */
package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.DebugActivity;
import com.mimeren.lightwaverf.activity.EnergyActivity;
import com.mimeren.lightwaverf.activity.HeatingActivity;
import com.mimeren.lightwaverf.activity.HelpActivity;
import com.mimeren.lightwaverf.activity.IntroActivity;
import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.LoginActivity;
import com.mimeren.lightwaverf.activity.MenuMoreActivity;
import com.mimeren.lightwaverf.activity.OfflineActivity;
import com.mimeren.lightwaverf.activity.SettingsActivity;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.Zone;
import com.mimeren.lightwaverf.stubs.WebStandIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The settings screen against the hub and web stand-ins; the More list; the help, intro and
 * offline screens.
 */
public class SettingsTest extends AppTestCase {
    /**
     * Account created on the web object in start(true) and typed into the login screen.
     */
    private static final String EMAIL = "owner@home.test";
    private static final String PASSWORD = "1234";

    /**
     * The JVM's default zone when the test object is built; a test sets a different default, and
     * restoreDefaults puts this one back.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();

    @After
    public void restoreDefaults() {
        TimeZone.setDefault(mTimeZone);
        LightWaveApp.setDebug(false);
    }

    /** Opens the main screen, which sets up Home; with a user logged in to the web stand-in if asked. */
    private void start(boolean login) throws InterruptedException {
        Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        if (login) {
            web.addAccount(EMAIL, PASSWORD, WebStandIn.samplePlist(EMAIL, PASSWORD, "Lounge", "Kitchen"));
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((TextView) activity.findViewById(R.id.login_email)).setText(EMAIL);
            ((TextView) activity.findViewById(R.id.login_pwd)).setText(PASSWORD);
            activity.findViewById(R.id.login_btn).performClick();
            // the login ends by sending the account's events to the hub
            waitFor(() -> Home.getLoggedIn() && !Home.syncing && hub.received().stream().anyMatch(r -> r.endsWith("Leave home\"=")));
        }
    }

    /** Taps a button of the alert dialog shown last. */
    private static void answer(int which) {
        // which is one of the DialogInterface.BUTTON_* constants.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps "Yes" in the settings screen's confirmation dialog. */
    private static void confirm(SettingsActivity activity) {
        // Draining the looper first lets the fragment transaction that shows MessageDialog commit
        // before the dialog is looked up by its tag.
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MessageDialog");
        // android.R.id.button1 is the positive button of an alert dialog.
        dialog.getDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void enter(SettingsActivity activity, int field, String text, int button) {
        ((TextView) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
    }

    /** What the hub received after the first {@code skip} datagrams, without ids and polls. */
    private List<String> commands(int skip) {
        List<String> commands = new ArrayList<>();
        for (String received : hub.received().subList(skip, hub.received().size())) {
            // Worked example: "17,!FzP19" becomes "!FzP19"; entries equal to "!F*p" are dropped.
            String command = received.substring(received.indexOf(',') + 1);
            if (!command.equals("!F*p")) {
                commands.add(command);
            }
        }
        return commands;
    }

    @Test
    public void hubSettingsAreSentAndStored() throws Exception {
        start(true);
        // Marks how many commands the login has already sent, so only this test's commands are
        // compared.
        int sent = hub.received().size();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        enter(settings, R.id.name_txt, "Cottage", R.id.name_btn);
        enter(settings, R.id.elecrate_txt, "0.21", R.id.elecrate_btn);
        // pulses per kWh outside 300..32000 are refused
        enter(settings, R.id.impkwh_txt, "299", R.id.impkwh_btn);
        enter(settings, R.id.impkwh_txt, "1000", R.id.impkwh_btn);
        settings.findViewById(R.id.wifi_btn).performClick();
        // a negative offset goes out once, as its 24-hour equivalent
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // New York's −5 hour offset is sent as −5 + 24 = 19.
        settings.findViewById(R.id.saveTimeZone_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        settings.findViewById(R.id.events_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The event button clears the hub's events and stores both events again; the wait ends
        // once Leave home has been sent.
        waitFor(() -> !Home.syncing && commands(sent).contains("!FeP\"Leave home\"="));

        assertEquals(List.of("@?v", "!ReD1F*kP1000", "!FzP19", "!FxP\"*\"", "!FeP\"Arrive home\"=", "!FeP\"Leave home\"="), commands(sent));
        assertEquals("Cottage", Home.getName());
        assertEquals(0.21f, Home.getElecRate(), 0f);
        assertEquals(1000, Home.getImpKwh());
        assertEquals("EST Eastern Standard Time|-5", Home.getTimeZone());
        assertEquals("TimeZone: Current (EST Eastern Standard Time|-5)\nAccount (EST Eastern Standard Time|-5)",
                ((TextView) settings.findViewById(R.id.timezone_lbl)).getText().toString());
    }

    @Test
    public void settingsSavedToTheWebServerComeBackAndLogOutSavesFirst() throws Exception {
        start(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A room is renamed before the save, so its new name can be looked for in the settings
        // stored on the web.
        Home.getZones().get(0).setName("Den");
        ((TextView) settings.findViewById(R.id.name_txt)).setText("Cottage");
        settings.findViewById(R.id.saveSettingsToWebServer).performClick();
        confirm(settings);
        // The message1 toast marks the end of the save.
        waitFor(() -> settings.getString(R.string.message1).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(web.getSettings(EMAIL).contains("<string>Den</string>"));

        // the rooms and the name come back into a house that has lost them
        Home.clearHouse();
        Home.setName("");
        TextView name = (TextView) settings.findViewById(R.id.name_txt);
        name.setText("");
        settings.findViewById(R.id.getSettingsFromWebServer).performClick();
        confirm(settings);
        // The pull is done when the name field shows the saved name again.
        waitFor(() -> name.getText().toString().equals("Cottage"));
        List<String> rooms = new ArrayList<>();
        for (Zone zone : Home.getZones()) {
            rooms.add(zone.getName());
        }
        assertEquals(List.of("Den", "Kitchen"), rooms);

        // a refused pull says so
        Home.setPassword("4321", false);
        settings.findViewById(R.id.getSettingsFromWebServer).performClick();
        confirm(settings);
        String refused = settings.getString(R.string.message15);
        waitFor(() -> {
            // earlier messages are shown for 3 s each first
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            return ShadowToast.showedToast(refused);
        });
        // The right password is put back so the logout save below can succeed.
        Home.setPassword(PASSWORD, false);

        // "Yes" saves the edited name to the server, then logs out
        name.setText("Lodge");
        settings.findViewById(R.id.logout_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The settings screen finishes once the save and the logout are done.
        waitFor(settings::isFinishing);
        assertTrue(web.getSettings(EMAIL).contains("Lodge"));
        assertFalse(Home.getLoggedIn());
        // Logging out asks the main screen to show the login.
        assertEquals(LightWaveRFActivity.ACTION_SHOW_LOGIN, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void switchesTheHomeWifiAndDebugMode() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The quoted form is how WifiInfo reports an SSID; the saved SSID below comes out without
        // the quotes.
        shadowOf(wifi).setSSID("\"HomeNet\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        start(false);
        // the remote-link switch can be changed only while the hub answers
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        settings.findViewById(R.id.switch_chk).performClick();
        // Tapping switch_chk turns the switch panel off.
        assertFalse(Home.getShowSwitchPanel());
        settings.findViewById(R.id.remote_chk).performClick();
        assertTrue(app.mService.isForceRemote());
        // checked means the video is not shown
        CheckBox video = (CheckBox) settings.findViewById(R.id.video_chk);
        video.performClick();
        assertFalse(video.isChecked());
        // The checkbox is inverted: unchecked after the tap, while Home records the video as
        // shown.
        assertTrue(Home.getVideoShown());
        settings.findViewById(R.id.showtips_chk).performClick();
        assertFalse(Config.getShowTips(app));

        // Wi-Fi on warns; cancelling the warning leaves it off
        CheckBox useWifi = (CheckBox) settings.findViewById(R.id.ssid_chk);
        // The first tap turns Wi-Fi use off with no dialog; the second asks, and Yes turns it on;
        // the third turns it off; the fourth asks again, and No leaves both the box and Home off.
        useWifi.performClick();
        assertFalse(Home.getUseWifi());
        useWifi.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Home.getUseWifi());
        useWifi.performClick();
        useWifi.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(useWifi.isChecked());
        assertFalse(Home.getUseWifi());

        settings.findViewById(R.id.saveSSID_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("HomeNet", Home.getSSID());
        assertEquals("WiFi: Current(HomeNet)\nAccount(HomeNet)", ((TextView) settings.findViewById(R.id.wifi_txt)).getText().toString());

        View version = settings.findViewById(R.id.version_lbl);
        // Five taps on the version label are not enough to turn debug mode on; the sixth does.
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        assertFalse(LightWaveApp.isDebug());
        version.performClick();
        assertTrue(LightWaveApp.isDebug());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.debug_btn).getVisibility());
        // Debug mode shows the debug button and the pulses-per-kWh button.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.impkwh_btn).getVisibility());

        // heating leaves the tabs: the main screen resets its tabs and settings closes
        settings.findViewById(R.id.swap_heating_em_locations).performClick();
        assertFalse(Config.getHeatingAsTab(app));
        // The reset-tabs intent is sent to the main screen before settings finishes.
        assertEquals(LightWaveRFActivity.ACTION_RESET_TABS, shadowOf(settings).getNextStartedActivity().getAction());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void moreListsTheScreensThatAreNotTabsAndOpensEach() {
        // With debug on and heating outside the tabs the list has four rows; each tap is followed
        // by reading the intent it started.
        LightWaveApp.setDebug(true);
        Config.setHeatingAsTab(app, false);
        MenuMoreActivity more = Robolectric.buildActivity(MenuMoreActivity.class).setup().get();
        ListView list = (ListView) more.findViewById(R.id.more_lst);
        List<String> rows = new ArrayList<>();
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            opened.add(shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(List.of("Help", "Heating", "Settings", "Debug"), rows);
        assertEquals(List.of(HelpActivity.class.getName(), HeatingActivity.class.getName(), SettingsActivity.class.getName(),
                DebugActivity.class.getName()), opened);

        // with heating as a tab the energy monitor takes its place; without debug mode, no Debug
        Config.setHeatingAsTab(app, true);
        LightWaveApp.setDebug(false);
        more = Robolectric.buildActivity(MenuMoreActivity.class).setup().get();
        list = (ListView) more.findViewById(R.id.more_lst);
        // With heating as a tab and debug off there are three rows, and Energy monitor fills row
        // 1.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Energy monitor", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        assertEquals(EnergyActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpShowsItsPageIntroPagesToTheMainScreenOfflineCloses() throws Exception {
        Intent help = new Intent(app, HelpActivity.class).putExtra("url", "http://help.test/page");
        WebView page = (WebView) Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(R.id.help_wbv);
        // The help screen loads the page given in its url extra.
        assertEquals("http://help.test/page", shadowOf(page).getLastLoadedUrl());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ImageView image = (ImageView) intro.findViewById(R.id.intro_img);
        View next = intro.findViewById(R.id.action_button_positive);
        // The back button is hidden on the first intro page.
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.action_button_negative).getVisibility());
        int[] pages = { R.drawable.intro2, R.drawable.intro3, R.drawable.intro4 };
        for (int pageImage : pages) {
            next.performClick();
            assertEquals(pageImage, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        intro.findViewById(R.id.action_button_negative).performClick();
        // Back from the fourth page shows the third page again.
        assertEquals(R.drawable.intro3, shadowOf(image.getDrawable()).getCreatedFromResId());
        next.performClick();
        // Two more Next taps move past the last page, finish the intro and start the main screen.
        next.performClick();
        assertTrue(intro.isFinishing());
        assertEquals(LightWaveRFActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        long shown = System.currentTimeMillis();
        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        assertFalse(offline.isFinishing());
        // waitFor polls in real time, so the elapsed wall clock shows the offline screen stays
        // open at least 4000 ms before it finishes itself.
        waitFor(offline::isFinishing);
        assertTrue(System.currentTimeMillis() - shown >= 4000);
    }
}
