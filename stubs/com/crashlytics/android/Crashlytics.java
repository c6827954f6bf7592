/*
 * Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android.Crashlytics, its old
 * static API), which no registry here serves. It only keeps what the app gives it, in memory, and
 * sends nothing anywhere; crash() still throws, as the debug menu's "Force Crash" expects.
 */
package com.crashlytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics {

    /** Only the latest lines are kept. */
    private static final int MAX_LOG_LINES = 100;

    private static Crashlytics sInstance;
    private static String sUserIdentifier;
    private static final List<String> sLog = new ArrayList<String>();

    public static synchronized void start(Context context) {
        getInstance();
    }

    public static synchronized Crashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new Crashlytics();
        }
        return sInstance;
    }

    public static synchronized void log(String msg) {
        if (sLog.size() == MAX_LOG_LINES) {
            sLog.remove(0);
        }
        sLog.add(msg);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public void crash() {
        throw new RuntimeException("Forced crash");
    }
}
