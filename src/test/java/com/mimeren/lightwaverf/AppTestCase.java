package com.mimeren.lightwaverf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import com.mimeren.lightwaverf.stubs.HubStandIn;
import com.mimeren.lightwaverf.stubs.WebStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the app's tests share: the app as TestApp starts it, the hub and web stand-ins on the
 * loopback ports that TestApp points the app at, and waits that let the main looper keep pace
 * with the network threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected LightWaveApp app;
    protected final HubStandIn hub = new HubStandIn("127.0.0.1", TestApp.HUB_PORT);
    protected final WebStandIn web = new WebStandIn();

    @Before
    public void startStandIns() throws IOException {
        app = (LightWaveApp) RuntimeEnvironment.getApplication();
        hub.start();
        web.start(TestApp.WEB_PORT);
    }

    @After
    public void stopStandIns() {
        hub.stop();
        web.stop();
        // unbinding every connection ends the service, which frees port 9761 for the next test
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            app.unbindService(connection);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper in step with real time until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper in step with real time for the given time. */
    protected static void run(Duration time) throws InterruptedException {
        for (long ms = 0; ms < time.toMillis(); ms += 10) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
