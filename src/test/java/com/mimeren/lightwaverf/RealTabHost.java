package com.mimeren.lightwaverf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric stands in for TabHost with a fake that starts no tab activity and puts the tab
 * indicators straight into the TabHost instead of its TabWidget. This shadow (with TabSpec below)
 * gives the real TabHost back. The real one starts each tab's activity through
 * LocalActivityManager and ActivityThread, whose check for SDK sandbox activities needs a system
 * context that Robolectric's ActivityThread lacks: NoSandbox answers it (the app has none).
 * Robolectric's Activity also answers getParent from its own field, never set for a tab's
 * activity: Embedded answers with the parent that LocalActivityManager gave it, else that field.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class TabSpec {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    @Implements(Activity.class)
    public static class Embedded extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected Activity getParent() {
            Activity parent = ReflectionHelpers.getField(real, "mParent");
            return parent != null ? parent : super.getParent();
        }
    }
}
