package com.mimeren.lightwaverf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;

import com.mimeren.lightwaverf.util.BaseConfig;

import java.lang.reflect.Field;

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
        clear(LightWaveApp.class, "mSingleton");
        clear(BaseConfig.class, "sPref");
        clear(BaseConfig.class, "sPrefEditor");
        Config.setHubAddress(this, "127.0.0.1:" + HUB_PORT);
        Config.setWebBase(this, "http://127.0.0.1:" + WEB_PORT);
        super.onCreate();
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

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
