/*
 * Drives the debug screen and the hub's error replies through the real app, with the test hub on
 * loopback answering each command. Each test first waits until the app's service is bound and
 * reports the switch available, since commands only go out after that. The error tests write a
 * house file, open a room or event screen, set the hub to refuse chosen commands, then check the
 * device or event mark, the intent that opens the error screen, and what that screen lists. The
 * helpers errorScreenOpened and shown are meant to be used in that order: the first drains started
 * intents until an error screen appears, the second builds that screen from the intent and closes
 * it.
 */
package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mimeren.lightwaverf.activity.ActionErrorActivity;
import com.mimeren.lightwaverf.activity.DebugActivity;
import com.mimeren.lightwaverf.activity.EventActivity;
import com.mimeren.lightwaverf.activity.EventsActivity;
import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.ZoneActivity;
import com.mimeren.lightwaverf.customViews.BaseDeviceView;
import com.mimeren.lightwaverf.dialog.internal.AlertDialog;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.udp.UdpSend;
import com.mimeren.lightwaverf.util.Log;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.slf4j.LoggerFactory;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The debug screen (raw hub commands, logging options, the debug report with the app log) and the
 * hub's error replies, which mark the device or event and open the error screen.
 */
public class DebugTest extends AppTestCase {
    /**
     * A house with one zone, Lounge, holding two paired sockets, Fan with id 0 and Heater with id
     * 1, and one event with no actions; the single quotes are turned into double quotes before the
     * file is written.
     */
    private static final String HOUSE = "{'key':'','users':[],'address':{'line1':'','line2':'','city':'','postcode':'','country':'',"
            + "'geoLocation':{'lat':'','lon':''}},'config':{'version':1,'unitPricing':{'elec':9,'gas':5,'impkwh':1000},"
            + "'zones':[{'name':'Lounge','id':0,'moods':[],'devices':["
            + "{'id':0,'name':'Fan','type':'socket','assumedState':0,'lastOnState':1,'isPaired':true},"
            + "{'id':1,'name':'Heater','type':'socket','assumedState':0,'lastOnState':1,'isPaired':true}]}],"
            + "'events':[{'name':'Holiday lights evening','id':0,'actions':[]}],'timers':[],'profiles':[]}}";
    private static final String ERR = "ERR,1,\"Transmit fail\"";
    private static final String NOT_REGISTERED = "ERR,2,\"Not yet registered\"";

    /**
     * Building the activity binds the service; returning only once the switch is available keeps a
     * later click from running before commands can be sent.
     */
    private DebugActivity debugScreen() throws Exception {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());
        return debug;
    }

    @Test
    public void aRawCommandShowsTheHubsReply() throws Exception {
        DebugActivity debug = debugScreen();
        ((TextView) debug.findViewById(R.id.cmd_txt)).setText("R1D2F1");
        // The row shows the typed command at once and is rewritten with the reply when it arrives,
        // so the first check needs no wait and the second does.
        debug.findViewById(R.id.send_btn).performClick();
        View row = ((ViewGroup) debug.findViewById(R.id.responses_lyt)).getChildAt(0);
        TextView text = (TextView) row.findViewById(android.R.id.text1);
        assertEquals("R1D2F1", text.getText().toString());
        waitFor(() -> text.getText().toString().equals("R1D2F1: OK"));
        assertEquals(app.getResources().getColor(R.color.debug_green), ((ColorDrawable) row.getBackground()).getColor());
        // The hub must have seen the command after a numeric prefix and a comma, with a "!" in
        // front.
        assertTrue(hub.received().stream().anyMatch(r -> r.matches("\\d+,!R1D2F1")));
    }

    @Test
    public void theDebugReportCarriesTheAppLogWithTheTrafficTheLoggingOptionsAskFor() throws Exception {
        // logging is set up once in a process, from the app's assets/logback.xml, before the app starts
        LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset clears the configuration already loaded, so configuring again from the asset does
        // not add a second set of appenders.
        logging.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(logging);
        configurator.doConfigure(app.getAssets().open("logback.xml"));
        // Log.init runs after logging is configured so that it uses the fresh configuration.
        Log.init(app);
        DebugActivity debug = debugScreen();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        Log.e("report me %d", 17);
        // logging options: "Log commands sent" and "Log hub polls" checked, then OK; the next poll is logged
        shadowOf(debug).clickMenuItem(3);
        shadowOf(getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Positions 0 and 4 are the two options named above; the expected flags of 17 equal 2^0 +
        // 2^4.
        items.performItemClick(null, 0, 0);
        items.performItemClick(null, 4, 4);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(17, app.mService.getFlags());
        // Ten seconds of looper time let a poll run with the new flags, so it is written to the
        // log before the report is sent.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(debug).clickMenuItem(2);
        waitFor(() -> !web.getDebugReports().isEmpty());

        // The first report received is a JSON body whose fields and attachments are read below.
        JsonNode report = new ObjectMapper().readTree(web.getDebugReports().get(0));
        assertEquals("N2.91D", report.get("fields").get("hub_firmware").asText());
        JsonNode log = report.get("attachments").get(0);
        assertEquals("debug.log", log.get("filename").asText());
        // The attachment is Base64 without line breaks, decoded as UTF-8 to get the log text back.
        String logged = new String(Base64.decode(log.get("data").asText(), Base64.NO_WRAP), "UTF-8");
        assertTrue(logged.contains("report me 17"));
        assertTrue(logged, logged.contains("poll !F*p") && logged.contains("sent 1,!F*p"));
        // Replies were not among the chosen options, so no reply line may appear even though the
        // poll got one.
        assertFalse(logged.contains("reply "));
    }

    private void openHouse() throws Exception {
        try (FileOutputStream out = app.openFileOutput("house.json", 0)) {
            // The house is written before the main activity starts, so the app loads it on start.
            out.write(HOUSE.replace('\'', '"').getBytes("UTF-8"));
        }
        Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());
    }

    private static BaseDeviceView row(ZoneActivity room, String name) {
        ViewGroup rows = (ViewGroup) room.findViewById(R.id.zoneItems);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof BaseDeviceView && ((BaseDeviceView) rows.getChildAt(i)).getDevice().getName().equals(name)) {
                return (BaseDeviceView) rows.getChildAt(i);
            }
        }
        // Failing with the name makes a missing row easy to spot, instead of a null pointer later.
        throw new AssertionError("no row " + name);
    }

    /** Waits for the hub's error to open the error screen, and returns the intent that opens it. */
    private Intent errorScreenOpened() throws Exception {
        final List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            // Every started intent is consumed on each check; those for other screens are dropped,
            // so an earlier error screen cannot be taken for a later one.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (ActionErrorActivity.class.getName().equals(next.getComponent().getClassName())) {
                    started.add(next);
                }
            }
            return !started.isEmpty();
        });
        return started.get(0);
    }

    /**
     * Opens the error screen as the intent asks and closes it with OK; returns its title, then a
     * "name|time|reason" line per error listed.
     */
    private static List<String> shown(Intent opened) {
        ActivityController<ActionErrorActivity> screen = Robolectric.buildActivity(ActionErrorActivity.class, opened).setup();
        List<String> shown = new ArrayList<>();
        shown.add(((TextView) screen.get().findViewById(R.id.title_txt)).getText().toString());
        ViewGroup errors = (ViewGroup) screen.get().findViewById(R.id.errorsPanel);
        for (int i = 0; i < errors.getChildCount(); i++) {
            View error = errors.getChildAt(i);
            shown.add(((TextView) error.findViewById(R.id.msg1_txt)).getText() + "|" + ((TextView) error.findViewById(R.id.msg2_txt)).getText()
                    + "|" + ((TextView) error.findViewById(R.id.msg4_txt)).getText());
        }
        screen.get().findViewById(R.id.ok_btn).performClick();
        // OK must finish the screen; the lifecycle is then run to destroy so the screen does not
        // stay alive into the rest of the test.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        return shown;
    }

    @Test
    public void anErrorReplyMarksTheDeviceAndOpensTheErrorScreenUntilTheHubAnswersOk() throws Exception {
        openHouse();
        ZoneActivity room = Robolectric.buildActivity(ZoneActivity.class, new Intent(app, ZoneActivity.class).putExtra("zoneName", "Lounge")).setup().get();
        BaseDeviceView fan = row(room, "Fan");
        hub.setError("R1D1F1", ERR);
        fan.findViewById(R.id.on_btn).performClick();

        Intent opened = errorScreenOpened();
        assertEquals("device", opened.getStringExtra("actionType"));
        assertEquals("Fan", opened.getStringExtra("actionName"));
        // The time is two-digit hour and minute, then two two-digit fields and a four-digit year
        // split by slashes.
        assertTrue(opened.getStringExtra("actionTime").matches("\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4}"));
        assertTrue(fan.getDevice().isError());
        assertEquals(app.getResources().getColor(R.color.Pink), ((ColorDrawable) fan.getBackground()).getColor());
        // The first entry is the title, here the device name; the one error row joins name, the
        // same time as the intent and the app's message for this error.
        assertEquals(List.of("Fan", "Fan|" + opened.getStringExtra("actionTime") + "|" + app.getString(R.string.udp_error7)), shown(opened));

        // the hub takes the command the next time: the mark goes
        hub.setError("R1D1F1", null);
        fan.findViewById(R.id.on_btn).performClick();
        waitFor(() -> !fan.getDevice().isError());
        // Once the mark is gone the row goes back from pink to white.
        assertEquals(app.getResources().getColor(R.color.White), ((ColorDrawable) fan.getBackground()).getColor());
    }

    @Test
    public void theErrorScreenListsTheNewestFourErrorsAndAnEventIsMarked() throws Exception {
        openHouse();
        ZoneActivity room = Robolectric.buildActivity(ZoneActivity.class, new Intent(app, ZoneActivity.class).putExtra("zoneName", "Lounge")).setup().get();
        // the hub knows the event by its name cut to 16 characters
        for (String command : new String[] { "R1D1F1", "R1D1F0", "R1D2F1", "R1D2F0", "FqP\"Holiday lights e\"" }) {
            hub.setError(command, ERR);
        }
        for (int i = 0; i < 4; i++) {
            row(room, i < 2 ? "Fan" : "Heater").findViewById(i % 2 == 0 ? R.id.on_btn : R.id.off_btn).performClick();
            // Waiting here after each click makes sure each error is recorded before the next
            // command goes out.
            errorScreenOpened();
        }
        Robolectric.buildActivity(EventsActivity.class).setup();
        Intent run = new Intent(app, EventActivity.class).putExtra("name", "Holiday lights evening").putExtra("mode", EventActivity.CONTROL_EVENT);
        Robolectric.buildActivity(EventActivity.class, run).setup().get().findViewById(R.id.start_btn).performClick();

        Intent opened = errorScreenOpened();
        assertEquals("run event", opened.getStringExtra("actionType"));
        // "Holiday lights evening" cut to 16 characters is "Holiday lights e".
        assertEquals("Holiday lights e", opened.getStringExtra("actionName"));
        assertTrue(Home.getEventNamed("Holiday lights evening").isError());
        List<String> listed = new ArrayList<>();
        for (String shown : shown(opened)) {
            listed.add(shown.split("\\|")[0]);
        }
        // Five errors were raised; after the title, the newest four are listed newest first: the
        // event, Heater off, Heater on, Fan off. The oldest, Fan on, is left out.
        assertEquals(List.of("Holiday lights e", "Holiday lights e", "Heater", "Heater", "Fan"), listed);
    }

    @Test
    public void aHubThatHasNotRegisteredThePhoneSaysSoAndOpensNoErrorScreen() throws Exception {
        openHouse();
        // F*p is the poll command, as the logged "poll !F*p" above shows, so the next poll gets
        // the not-registered reply.
        hub.setError("F*p", NOT_REGISTERED);
        // Ten seconds of looper time bring on the next poll.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(UdpSend::getNotRegistered);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.message11)));
        // After the toast has been shown this flag reads false.
        assertFalse(Home.getShowNotRegistered());

        hub.setError("R1D1F1", NOT_REGISTERED);
        ZoneActivity room = Robolectric.buildActivity(ZoneActivity.class, new Intent(app, ZoneActivity.class).putExtra("zoneName", "Lounge")).setup().get();
        row(room, "Fan").findViewById(R.id.on_btn).performClick();
        // The fan command must have reached the hub, here with a "|" and more text after it,
        // before the reply can be judged.
        waitFor(() -> hub.received().stream().anyMatch(r -> r.matches("\\d+,!R1D1F1\\|.*")));
        // Half a second of real and looper time lets the reply come back and be handled before the
        // checks below.
        run(Duration.ofMillis(500));
        assertFalse(row(room, "Fan").getDevice().isError());
        // No started activity may be the error screen; other screens may have started and are
        // ignored.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(ActionErrorActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
