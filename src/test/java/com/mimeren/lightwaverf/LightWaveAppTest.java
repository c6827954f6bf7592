/*
 * Checks that a device handed to LightWaveApp.addDevice is stored: Config.getDevices reads back
 * exactly one device, and it keeps its concrete subclass, name, room and serial.
 */
package com.mimeren.lightwaverf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mimeren.lightwaverf.container.Device;
import com.mimeren.lightwaverf.container.ThermostaticRadiatorValve;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Runs on the plain Robolectric runner rather than AppTestCase, so nothing is waited on; the app
 * object is Robolectric's application.
 */
@RunWith(RobolectricTestRunner.class)
public class LightWaveAppTest {
    @Test
    public void addedDeviceIsStoredAndLoadedBack() {
        LightWaveApp app = (LightWaveApp) RuntimeEnvironment.getApplication();
        ThermostaticRadiatorValve valve = new ThermostaticRadiatorValve();
        valve.setName("Lounge valve");
        valve.setRoom(3);
        valve.setSerial("ABC123");
        app.addDevice(valve);

        // Reading through Config instead of the app's in-memory list is what shows the device was
        // persisted.
        List<Device> loaded = Config.getDevices(app);
        assertEquals(1, loaded.size());
        assertTrue(loaded.get(0) instanceof ThermostaticRadiatorValve);
        assertEquals("Lounge valve", loaded.get(0).getName());
        assertEquals(3, loaded.get(0).getRoom());
        assertEquals("ABC123", loaded.get(0).getSerial());
    }
}
