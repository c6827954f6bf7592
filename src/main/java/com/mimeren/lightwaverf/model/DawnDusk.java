/*
 * Static helpers that keep dawn and dusk as "HH:MM" strings in the app's private "location"
 * preferences. They also record the day of the last update and check it against today. Reads fall
 * back to 06:00 and 18:00 when there is no preferences object or the stored value is empty. init
 * must be called with a Context first: until then every read returns those defaults and every
 * write is silently skipped. getDST reports separately whether the default time zone is in
 * daylight time now.
 */
package com.mimeren.lightwaverf.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

// Store dawn and dusk times in android.content.SharedPreferences called "location"
// Local stored time of last update

public class DawnDusk {
	
	private static final String TAG = "DawnDusk";

    /**
     * Rebuilt on every getSharedPreferences call rather than cached, so it only reflects the
     * latest lookup.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * Null until init is called; every accessor depends on it.
     */
    private static Context context;

    public static void init(Context _context) {
        context = _context;
    }

    public static SharedPreferences getSharedPreferences() {
        try {
            // Reset first so a missing context or a failed lookup returns null instead of a stale
            // earlier instance.
            sharedPreferences = null;
            if (context != null) {
                // The "location" file is private to this app.
                sharedPreferences = context.getSharedPreferences("location", Context.MODE_PRIVATE);
            }
        } catch (RuntimeException e) {
            // A RuntimeException is handled like a missing context: callers get null and use their
            // defaults.
            e.printStackTrace();
            sharedPreferences = null;
        }
        return sharedPreferences;
    }

    public static String getDawn() {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            return "06:00";
        } else {
            String dawn = prefs.getString("dawn", "06:00");
            if (dawn.length() == 0) {
                dawn = "06:00";
            }
            return dawn;
        }
    }

    /**
     * Calendar.HOUR returns the hour part and any other unit returns the minute part. For example,
     * "07:45" gives 7 for HOUR and 45 for Calendar.MINUTE.
     */
    public static int getDawn(int units) {
        int dawn = 0;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            dawn = units == Calendar.HOUR ? 6 : 0;
        } else {
            String dawnString = prefs.getString("dawn", "06:00");
            if (dawnString.length() == 0) {
                dawnString = "06:00";
            }
            String[] parts = dawnString.split(":");
            try {
                // A string without exactly one colon, such as "0745", leaves the result at 0 for
                // both units rather than 6.
                if (parts.length == 2) {
                    dawn = units == Calendar.HOUR ? Integer.parseInt(parts[0]) : Integer.parseInt(parts[1]);
                }
            } catch (NumberFormatException e) {
                // Non-numeric parts fall back to 06:00, split into hour and minute.
                dawn = units == Calendar.HOUR ? 6 : 0;
            }
        }
        return dawn;
    }

    /**
     * Stores the string unchecked; getDawn(int) copes with bad formats when reading. commit writes
     * synchronously.
     */
    public static void setDawn(String dawn) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            Log.d(TAG, "setDawn (" + dawn + ")");
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("dawn", dawn);
            prefsEditor.commit();
        }
    }

    public static String getDusk() {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            return "18:00";
        } else {
            String dusk = prefs.getString("dusk", "18:00");
            if (dusk.length() == 0) {
                dusk = "18:00";
            }
            return dusk;
        }
    }

    /**
     * Same parsing as getDawn(int), with 18 as the hour default.
     */
    public static int getDusk(int units) {
        int dusk = 0;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            dusk = (units == Calendar.HOUR) ? 18 : 0;
        } else {
            String duskString = prefs.getString("dusk", "18:00");
            if (duskString.length() == 0) {
                duskString = "18:00";
            }
            String[] parts = duskString.split(":");
            try {
                if (parts.length == 2) {
                    dusk = (units == Calendar.HOUR) ? Integer.parseInt(parts[0]) : Integer.parseInt(parts[1]);
                }
            } catch (NumberFormatException e) {
                dusk = (units == Calendar.HOUR) ? 18 : 0;
            }
        }
        return dusk;
    }

    public static void setDusk(String dusk) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            Log.d(TAG, "setDusk (" + dusk + ")");
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("dusk", dusk);
            prefsEditor.commit();
        }
    }

    /**
     * Records today as day/month/two-digit year. Calendar months start at 0, hence the +1: day 5
     * of month index 2 gives "05/03/" followed by YEAR-2000 as two digits.
     */
    public static void gotDawnDusk() {
        Calendar cal = Calendar.getInstance();
        String nowString = String.format("%02d/%02d/%02d",
                cal.get(Calendar.DATE),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.YEAR) - 2000);
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            Log.d(TAG, "gotDawnDusk (" + nowString + ")");
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("updateDate", nowString);
            prefsEditor.commit();
        }
    }

    public static boolean checkDawnDusk() {
        boolean needToUpdate = false;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            Calendar cal = Calendar.getInstance();
            String lastUpdate = prefs.getString("updateDate", "01/01/01");
            // Must be built exactly as in gotDawnDusk, because the check is plain string equality.
            String nowString = String.format("%02d/%02d/%02d",
                    cal.get(Calendar.DATE),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.YEAR) - 2000);
            Log.d(TAG, "checkDawnDusk lastUpdate:" + lastUpdate + " now:" + nowString + " test:" + (lastUpdate.equals(nowString)));
            // True only when the stored update date is today's string; false when the dates differ
            // or there are no preferences.
            needToUpdate = lastUpdate.equals(nowString);
        }
        return needToUpdate;
    }

    /**
     * Returns 1 only when the default zone observes daylight time and the current instant falls
     * inside it; otherwise it returns 0.
     */
    public static int getDST() {
        TimeZone tz = TimeZone.getDefault();
        int dst = 0;
        if (tz.useDaylightTime()) {
            Calendar cal = Calendar.getInstance();
            if (tz.inDaylightTime(cal.getTime())) {
                dst = 1;
            }
        }
        return dst;
    }
}
