/*
 * Sends commands through LightWaveApp.sendCommandWrapper and through device objects, then checks
 * what the hub received and what the command listener reported. mListener appends each outcome to
 * mResults as "success <raw response>" or "failure <reason>", and the tests wait on or read that
 * list. Before each test, the service must be bound and must report the hub as available.
 */
package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mimeren.lightwaverf.container.ThermostaticRadiatorValve;
import com.mimeren.lightwaverf.container.commands.DeviceCommand;
import com.mimeren.lightwaverf.container.commands.StringCommand;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Zone;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app's network service against the hub stand-in on loopback.
 */
public class NetworkServiceTest extends AppTestCase {
    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> mResults = new ArrayList<>();

    private final DeviceCommand.CommandListener mListener = new DeviceCommand.CommandListener() {
        @Override
        public void onCommandSuccessful(DeviceCommand command) {
            mResults.add("success " + command.getRawResponse());
        }

        @Override
        public void onCommandFailure(int reason, DeviceCommand command) {
            mResults.add("failure " + reason);
        }
    };

    @Before
    public void findHub() throws Exception {
        // the app binds the service when it starts; the first poll finds the hub
        waitFor(() -> app.mService != null && app.mService.isSwitchAvailable());
    }

    @Test
    public void lightSwitchedOnReachesTheHubAndSucceeds() throws Exception {
        Zone lounge = new Zone("Lounge", 1);
        Device lamp = new Device("Lamp", 2, Device.LIGHT_SWITCH, true, lounge);
        // Setting the assumed state on its own sends a message to the hub, which the pattern below
        // waits for.
        lamp.setAssumedState(1);
        waitFor(() -> hub.received().stream().anyMatch(r -> r.matches("\\d+,!R2D3F1\\|.*")));

        // The raw response "OK" and the UDP flag show the reply came back over UDP.
        StringCommand command = new StringCommand(app, "R2D3F1", mListener);
        LightWaveApp.sendCommandWrapper(command);
        waitFor(() -> !mResults.isEmpty());
        assertEquals("success OK", mResults.get(0));
        assertTrue(command.isResponseViaUdp());
    }

    @Test
    public void heatingStateReplyUpdatesTheDevice() throws Exception {
        ThermostaticRadiatorValve valve = new ThermostaticRadiatorValve();
        valve.setRoom(3);
        valve.setSerial("ABC123");
        app.addDevice(valve);
        hub.addHeating(3, "valve", "ABC123", 19.5f, 21.0f);

        valve.requestStateUpdate(app);
        // Polls until the hub's reply has set the current value to 19.5; the target of 21.0
        // arrives in the same reply.
        waitFor(() -> valve.getCurrentValue().getValue() == 19.5f);
        assertEquals(21.0f, valve.getTargetValue().getValue(), 0.0f);
        assertTrue(hub.received().stream().anyMatch(r -> r.matches("\\d+,!R3F\\*r")));
    }

    @Test
    public void withoutTheHubCommandsTimeOutAndTheHubIsUnavailable() throws Exception {
        final List<Boolean> hubStates = new ArrayList<>();
        app.mService.registerNetworkListener(new NetworkServiceListener() {
            @Override
            public void onHubStateChange(boolean localAvailable) {
                hubStates.add(localAvailable);
            }
        }, app);
        // The hub is stopped before sending, so the command gets no reply.
        hub.stop();

        LightWaveApp.sendCommandWrapper(new StringCommand(app, "R1D1F1", mListener));
        // Idling advances the main looper through five seconds of virtual time, long enough for
        // the command's timeout to fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("failure " + DeviceCommand.REASON_TIMEOUT, mResults.get(0));
        assertFalse(app.mService.isSwitchAvailable());
        // The latest hub-state report is the one that counts, and it must say unavailable.
        assertEquals(false, hubStates.get(hubStates.size() - 1));
    }
}
