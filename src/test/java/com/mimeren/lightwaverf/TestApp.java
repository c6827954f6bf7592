package com.mimeren.lightwaverf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;

import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.udp.UdpSend;
import com.mimeren.lightwaverf.util.BaseConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The app as the tests start it (robolectric.properties). Robolectric gives each test a new
 * application in one process, so the statics that a real process keeps for its whole life are
 * cleared first; then the hub and web settings point at the stand-ins' loopback ports before
 * LightWaveApp starts its service. Robolectric only records the intents of startService, so the
 * host's part is played here: each one reaches the running service, as Android would hand it on.
 */
public class TestApp extends LightWaveApp {
    public static final int HUB_PORT = 19760;
    public static final int WEB_PORT = 18080;

    @Override
    public void onCreate() {
        set(LightWaveApp.class, "mSingleton", null);
        newProcess();
        Config.setHubAddress(this, "127.0.0.1:" + HUB_PORT);
        Config.setWebBase(this, "http://127.0.0.1:" + WEB_PORT);
        super.onCreate();
    }

    /** Clears the statics that a real process keeps for its whole life and a new one starts without. */
    public static void newProcess() {
        set(BaseConfig.class, "sPref", null);
        set(BaseConfig.class, "sPrefEditor", null);
        set(Home.class, "accounts", null);
        set(Home.class, "hubSerial", null);
        set(Home.class, "toastCount", 0);
        set(Home.class, "toastQueue", new ArrayList<String>());
        set(UdpSend.class, "mNotRegistered", false);
    }

    @Override
    public ComponentName startService(final Intent intent) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mService != null) {
                    mService.onStartCommand(intent, 0, 0);
                }
            }
        });
        return super.startService(intent);
    }

    private static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
