/*
 * Turns fixed sizes into pixel counts by multiplying them by the screen density read from the
 * Context stored by init, keeping each of the four fixed sizes once it has been computed.
 */
package com.mimeren.lightwaverf;

import android.content.Context;

public class Constants {
    private static Context context;

    private static float scale = -1;

    private static int sp48 = -1;

    private static int sp15 = -1;

    private static int sp10 = -1;

    private static int sp20 = -1;

    public static void init(Context c) {
        context = c;
    }

    public static int sp10() {
        if (sp10 == -1) {
            sp10 = (int)(scale() * 10);
        }
        return sp10;
    }

    public static int sp15() {
        if (sp15 == -1) {
            sp15 = (int)(scale() * 15);
        }
        return sp15;
    }

    public static int sp20() {
        if (sp20 == -1) {
            sp20 = (int)(scale() * 20);
        }
        return sp20;
    }

    public static int sp48() {
        if (sp48 == -1) {
            sp48 = (int)(scale() * 48);
        }
        return sp48;
    }

    public static float scale() {
        // A negative scale means the density is still unread. Before init it stays -1, so results
        // computed then are negative: sp10 gives -10, which is not -1 and so stays cached.
        if (scale < 0 && context != null) {
            scale = context.getResources().getDisplayMetrics().density;
        }
        return scale;
    }

    public static int scaled(int sp) {
        return (int)(scale() * sp);
    }
}
