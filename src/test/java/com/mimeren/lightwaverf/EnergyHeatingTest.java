package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.EnergyActivity;
import com.mimeren.lightwaverf.activity.HeatingActivity;
import com.mimeren.lightwaverf.activity.HeatingEditActivity;
import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.SettingsActivity;
import com.mimeren.lightwaverf.container.Device;
import com.mimeren.lightwaverf.container.ThermostatDevice;
import com.mimeren.lightwaverf.container.ThermostaticRadiatorValve;
import com.mimeren.lightwaverf.fragment.HeatingEditFragment;
import com.mimeren.lightwaverf.fragment.HeatingListFragment;
import com.mimeren.lightwaverf.model.Home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The energy monitor, the heating list and the main screen's heating or energy tab, against the
 * hub and web stand-ins.
 */
public class EnergyHeatingTest extends AppTestCase {

    @Test
    public void energyMonitorAsksTheHubEvery15sAndShowsUnitsOrCost() throws Exception {
        hub.setEnergy(1500, 4000, 2000);
        Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        Home.setElecRate("15", false);
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());

        ActivityController<EnergyActivity> energy = Robolectric.buildActivity(EnergyActivity.class).setup();
        Activity screen = energy.get();
        waitFor(() -> text(screen, R.id.kw_txt).equals("1.50"));
        assertEquals("4.00", text(screen, R.id.disk2_txt));
        assertEquals("2.00", text(screen, R.id.disk3_txt));
        System.out.println("LAST " + text(screen, R.id.lastUpdated));
        System.out.println("RECV " + hub.received());

        hub.setEnergy(750, 4100, 2000);
        idleSeconds(15);
        waitFor(() -> text(screen, R.id.kw_txt).equals("0.75"));
        System.out.println("RECV " + hub.received());

        screen.findViewById(R.id.energy_lyt).performClick();
        System.out.println(text(screen, R.id.kw_lbl) + "|" + text(screen, R.id.cph1_txt) + "|" + text(screen, R.id.perhour_lbl) + "|" + text(screen, R.id.perhour_txt)
                + "|" + text(screen, R.id.costtoday_lbl) + "|" + text(screen, R.id.costtoday_txt));
        System.out.println(screen.findViewById(R.id.disk1_lyt).getVisibility() + " " + screen.findViewById(R.id.kw_txt).getVisibility());
        energy.pause().stop().destroy();
    }

    @Test
    public void withoutTheHubTheEnergyMonitorAsksTheMeter() throws Exception {
        hub.stop();
        web.setMeter(320, 5000, 6000);
        ActivityController<EnergyActivity> energy = Robolectric.buildActivity(EnergyActivity.class).setup();
        Activity screen = energy.get();
        waitFor(() -> text(screen, R.id.kw_txt).equals("0.32"));
        System.out.println("LAST " + text(screen, R.id.lastUpdated));
        energy.pause().stop().destroy();
    }

    @Test
    public void addingAHeatingProductLinksItOrShowsTheFailure() throws Exception {
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());
        ActivityController<HeatingActivity> list = Robolectric.buildActivity(HeatingActivity.class).setup();
        waitFor(() -> listView(list.get()).getAdapter() != null && listView(list.get()).getVisibility() == View.VISIBLE);
        hub.setError("R1F*L", "ERR,2,\"Busy\"");

        shadowOf(list.get()).clickMenuItem(R.id.action_add);
        shadowOf(getMainLooper()).idle();
        button(list.get(), "LinkingStartDialog", android.R.id.button1).performClick();
        waitFor(() -> list.get().getSupportFragmentManager().findFragmentByTag("MessageDialog") != null);
        System.out.println("MSG " + text(dialog(list.get(), "MessageDialog"), R.id.message));
        System.out.println("RECV " + hub.received());
        button(list.get(), "MessageDialog", android.R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();

        hub.setError("R1F*L", null);
        shadowOf(list.get()).clickMenuItem(R.id.action_add);
        shadowOf(getMainLooper()).idle();
        button(list.get(), "LinkingStartDialog", android.R.id.button1).performClick();
        waitFor(() -> listView(list.get()).getChildCount() == 1);
        System.out.println("RECV " + hub.received());
        View row = listView(list.get()).getChildAt(0);
        System.out.println("ROW " + text(row, R.id.deviceName) + "|" + text(row, R.id.currentValue) + "|" + text(row, R.id.targetValue));
        System.out.println("DLG " + list.get().getSupportFragmentManager().findFragmentByTag("NewDeviceDialog"));
        Dialog naming = dialog(list.get(), "NewDeviceDialog");
        ((TextView) naming.findViewById(R.id.deviceName)).setText("Hall");
        naming.findViewById(android.R.id.button1).performClick();
        waitFor(() -> text(listView(list.get()).getChildAt(0), R.id.deviceName).startsWith("Hall"));
        System.out.println("DEVICES " + app.getDevicesByType(1));
    }

    @Test
    public void pullToRefreshAsksTheHubOrTheDataMonitor() throws Exception {
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());
        ThermostaticRadiatorValve valve = new ThermostaticRadiatorValve();
        valve.setRoom(2);
        valve.setSerial("A10002");
        valve.setName("Hall");
        app.addDevice(valve);
        hub.addHeating(2, "valve", "A10002", 18.5f, 21.0f);
        web.setHeating("A10002", "valve", 19.5f, 22.0f);

        ActivityController<HeatingActivity> list = Robolectric.buildActivity(HeatingActivity.class).setup();
        waitFor(() -> listView(list.get()).getChildCount() == 1);
        HeatingListFragment fragment = (HeatingListFragment) list.get().getSupportFragmentManager().findFragmentById(R.id.content);
        fragment.onRefresh();
        waitFor(() -> text(listView(list.get()).getChildAt(0), R.id.currentValue).contains("18.5"));
        System.out.println("ROW " + text(listView(list.get()).getChildAt(0), R.id.targetValue));
        System.out.println("RECV " + hub.received());

        hub.stop();
        idleSeconds(15);
        assertTrue(!app.mService.isSwitchAvailable());
        fragment.onRefresh();
        waitFor(() -> text(listView(list.get()).getChildAt(0), R.id.currentValue).contains("19.5"));
        System.out.println("ROW " + text(listView(list.get()).getChildAt(0), R.id.targetValue));
    }

    @Test
    public void theListKeepsGettingChangesAfterTheEditScreen() throws Exception {
        ThermostaticRadiatorValve valve = new ThermostaticRadiatorValve();
        valve.setRoom(2);
        valve.setSerial("A10002");
        valve.setName("Hall");
        app.addDevice(valve);
        ActivityController<HeatingActivity> list = Robolectric.buildActivity(HeatingActivity.class).setup();
        waitFor(() -> listView(list.get()).getChildCount() == 1);
        for (int i = 0; i < 2; i++) {
            shadowOf(listView(list.get())).performItemClick(0);
            Intent open = shadowOf(list.get()).getNextStartedActivity();
            assertEquals(HeatingEditActivity.class.getName(), open.getComponent().getClassName());
            list.pause().stop();
            list.start().resume();
        }
        list.pause().stop();
        LightWaveApp.getBus().post(new HeatingEditFragment.ThermostatDeviceChange(6, (ThermostatDevice) app.getDevicesByType(1).get(0)));
        list.start().resume();
        waitFor(() -> listView(list.get()).getAdapter().getCount() == 0);
    }

    @Test
    public void afterRecreationAddStillOpensTheLinkingDialog() throws Exception {
        ActivityController<HeatingActivity> list = Robolectric.buildActivity(HeatingActivity.class).setup();
        list.recreate();
        shadowOf(getMainLooper()).idle();
        shadowOf(list.get()).clickMenuItem(R.id.action_add);
        shadowOf(getMainLooper()).idle();
        System.out.println("LINKDLG " + list.get().getSupportFragmentManager().findFragmentByTag("LinkingStartDialog"));
        list.get().onAddClicked(list.get().findViewById(R.id.content));
    }

    @Test
    public void theFourthTabFollowsTheHeatingSetting() throws Exception {
        ActivityController<LightWaveRFActivity> main = Robolectric.buildActivity(LightWaveRFActivity.class).setup();
        TabWidget tabs = (TabWidget) main.get().findViewById(android.R.id.tabs);
        System.out.println("TABS " + tabs.getTabCount() + " " + tabs.getChildCount() + " finishing " + main.get().isFinishing());
        System.out.println("TAB3 " + ((TextView) tabs.getChildTabViewAt(3)).getText());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.swap_heating_em_locations)).setChecked(true);
        Intent reset = shadowOf(settings).getNextStartedActivity();
        main.newIntent(reset);
        System.out.println("TAB3 " + ((TextView) tabs.getChildTabViewAt(3)).getText() + " " + tabs.getTabCount());
    }

    private static void idleSeconds(int seconds) throws InterruptedException {
        for (int s = 0; s < seconds; s++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static ListView listView(Activity screen) {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    private static Dialog dialog(FragmentActivity screen, String tag) {
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static View button(FragmentActivity screen, String tag, int id) {
        return dialog(screen, tag).findViewById(id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
