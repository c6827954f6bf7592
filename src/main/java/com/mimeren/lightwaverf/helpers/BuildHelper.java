/*
 * Derives the build mode and product flavour from the generated BuildConfig strings, and maps the
 * mode to a data monitor base URI and a mode name. getMode decides by BUILD_TYPE, ignoring case:
 * "release" or FORCE_RELEASE gives RELEASE, "test" gives TEST and anything else gives DEBUG. Every
 * mode query calls getMode afresh and caches nothing.
 */
package com.mimeren.lightwaverf.helpers;

import android.net.Uri;

import com.mimeren.lightwaverf.BuildConfig;

/**
 * Helper class to work around differences between builds (Debug/Test/Prod).
 */
public class BuildHelper {

    public interface Modes {
        int RELEASE = 0;
        int DEBUG = 1;
        int TEST = 2;
    }
    public interface Flavour {
        int LIGHTWAVERF = 0;
        int INGENIUMRF = 1;
    }
    /**
     * When true, every build reports RELEASE, which turns debug logging off and selects the
     * production data monitor URI.
     */
    @SuppressWarnings({"FieldCanBeLocal", "ConstantConditions"})
    private static boolean FORCE_RELEASE = false;

    public static int getMode() {
        int mode;
        // FORCE_RELEASE is checked in the first branch, so it overrides a "test" build type as
        // well.
        if (BuildConfig.BUILD_TYPE.equalsIgnoreCase("release") || FORCE_RELEASE) {
            mode = Modes.RELEASE;
        } else if (BuildConfig.BUILD_TYPE.equalsIgnoreCase("test")) {
            mode = Modes.TEST;
        } else {
            mode = Modes.DEBUG;
        }
        return mode;
    }
    public static int getFlavour() {
        int flavour;
        // The match ignores case, and any flavour other than IngeniumRf counts as LIGHTWAVERF.
        if (BuildConfig.FLAVOR.equalsIgnoreCase("IngeniumRf")) {
            flavour = Flavour.INGENIUMRF;
        } else {
            flavour = Flavour.LIGHTWAVERF;
        }
        return flavour;
    }

    // specify data monitor base here
    public static Uri getDataMonitorBase() {
        Uri uri;
        switch(getMode()) {
            // The default case falls into DEBUG; getMode only ever returns the three Modes
            // constants, so it acts only as a fallback.
            default:
            case Modes.DEBUG:
                uri = DEV.DATA_MONITOR;
                break;

            case Modes.TEST:
                uri = TEST.DATA_MONITOR;
                break;

            case Modes.RELEASE:
                uri = PRODUCTION.DATA_MONITOR;
                break;
        }
        return uri;
    }
    public static String getModeString() {
        String modeString;
        switch(getMode()) {
            // The names are the lower-case build-type strings that getMode matches against.
            default:
            case Modes.DEBUG:
                modeString = "debug";
                break;
            case Modes.TEST:
                modeString = "test";
                break;
            case Modes.RELEASE:
                modeString = "release";
                break;
        }
        return modeString;
    }

    public static boolean getDebugLog() {
        // Debug logging is on for TEST builds as well as DEBUG builds.
        return getMode() != Modes.RELEASE;
    }
    public static boolean isDebug() {
        return getMode() == Modes.DEBUG;
    }
    public static boolean isTest() {
        return getMode() == Modes.TEST;
    }
    public static boolean isRelease() {
        return getMode() == Modes.RELEASE;
    }

    public static boolean isFlavour(int flavour) {
        return getFlavour() == flavour;
    }
    public static boolean isIngeniumFlavour() {
        return isFlavour(Flavour.INGENIUMRF);
    }
    public static boolean isLightwaveFlavour() {
        return isFlavour(Flavour.LIGHTWAVERF);
    }

    // this class will only be loaded when used
    private static class DEV {
        private static final Uri DATA_MONITOR = Uri.parse("http://api.monitor.example");
    }
    private static class TEST {
        private static final Uri DATA_MONITOR = Uri.parse("http://api.monitor.example");
    }
    private static class PRODUCTION {
        private static final Uri DATA_MONITOR = Uri.parse("http://api.monitor.example");
    }

}
