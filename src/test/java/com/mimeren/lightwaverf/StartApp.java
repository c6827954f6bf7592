package com.mimeren.lightwaverf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.LoginActivity;
import com.mimeren.lightwaverf.stubs.HubStandIn;
import com.mimeren.lightwaverf.stubs.WebStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start: runs it under Robolectric, its host here, as a user would. The hub and web
 * stand-ins start on loopback and the app's settings point at them before the real LightWaveApp
 * sends anything; then the launcher activity opens. On a first run that is the login screen,
 * where the demo account is typed in and logged in, which opens the main screen on the Rooms tab.
 * Then the app is opened again while logged in, which goes straight to the Rooms tab. Images
 * print as their drawable's name (on the Rooms tab icon_wifi0001: the hub is reachable).
 * Each screen's visible texts are printed and its window is saved to target/start-*.png.
 * Not a test (surefire does not pick it up by name): run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LightWaveApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        if (System.getenv("DBG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        LightWaveApp app = (LightWaveApp) RuntimeEnvironment.getApplication();
        HubStandIn hub = new HubStandIn("127.0.0.1", TestApp.HUB_PORT);
        WebStandIn web = new WebStandIn();
        hub.start();
        web.start(0);
        // the service sends its first poll only once the main looper runs, after these settings
        com.mimeren.lightwaverf.Config.setHubAddress(app, "127.0.0.1:" + TestApp.HUB_PORT);
        com.mimeren.lightwaverf.Config.setWebBase(app, web.getBase());
        try {
            ActivityController<LightWaveRFActivity> main = Robolectric.buildActivity(LightWaveRFActivity.class).setup();
            run(Duration.ofSeconds(1));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
                Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
                show(login, "login");
                login.findViewById(R.id.login1_btn).performClick();
                ((TextView) login.findViewById(R.id.login_email)).setText("demo");
                ((TextView) login.findViewById(R.id.login_pwd)).setText("0000");
                run(Duration.ofMillis(100));
                show(login, "login-form");
                login.findViewById(R.id.login_btn).performClick();
                next = shadowOf(app).getNextStartedActivity();
                main = Robolectric.buildActivity(LightWaveRFActivity.class, next).setup();
            }
            // the service binds and polls the hub stand-in
            run(Duration.ofSeconds(3));
            show(main.get(), "main");
            // the user leaves and opens the app again, still logged in: the Rooms tab opens at once
            main.pause().stop().destroy();
            main = Robolectric.buildActivity(LightWaveRFActivity.class).setup();
            run(Duration.ofSeconds(3));
            System.out.println("Opened again, next screen started: " + shadowOf(app).getNextStartedActivity());
            show(main.get(), "again");
            System.out.println("Hub stand-in received: " + hub.received());
        } finally {
            hub.stop();
            web.stop();
        }
    }

    /** Lets the main looper run for the given time, with the network threads in real time. */
    private static void run(Duration time) throws InterruptedException {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " (target/start-" + name + ".png)");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (System.getenv("DBG") != null) System.out.println("DBG " + view.getClass().getSimpleName() + " " + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + " id=" + view.getId());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if (id != 0) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + view.getResources().getResourceEntryName(id));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
