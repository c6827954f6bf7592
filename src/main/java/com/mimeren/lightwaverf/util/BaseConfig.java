/*
 * Stores user settings in one SharedPreferences file named "home", opened in private mode, through
 * typed static getters and setters for subclasses. The preferences object and a single Editor are
 * created on the first call and cached in static fields, so the Context passed first picks the
 * file and later contexts are ignored. Each setter writes through the shared editor and calls
 * apply(), which saves in the background.
 */
package com.mimeren.lightwaverf.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * provides access to the users settings.
 */
public class BaseConfig {

    private static SharedPreferences sPref;
    /**
     * One editor is reused by every setter instead of calling edit() on each write.
     */
    private static SharedPreferences.Editor sPrefEditor;

    protected static SharedPreferences getSharedPref(Context context) {
        if (sPref == null) {
            sPref = context.getSharedPreferences("home", Context.MODE_PRIVATE);
        }
        return sPref;
    }

    protected static SharedPreferences.Editor getEditor(Context context) {
        if (sPrefEditor == null) {
            // Built from the cached preferences, so writes always go to the "home" file.
            sPrefEditor = getSharedPref(context).edit();
        }
        return sPrefEditor;
    }

    protected static void setString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(key, value).apply();
    }

    protected static void removePref(Context context, String key) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(key).apply();
    }

    protected static String getString(Context context, String key) {
        // A missing key returns null.
        return getString(context, key, null);
    }

    protected static String getString(Context context, String key, String def) {
        return getSharedPref(context).getString(key, def);
    }

    protected static void setInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(key, value).apply();
    }

    protected static int getInt(Context context, String key, int def) {
        return getSharedPref(context).getInt(key, def);
    }

    protected static void setLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(key, value).apply();
    }

    protected static long getLong(Context context, String key, long def) {
        return getSharedPref(context).getLong(key, def);
    }

    protected static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key, value).apply();
    }

    protected static boolean getBoolean(Context context, String key, boolean def) {
        return getSharedPref(context).getBoolean(key, def);
    }

    public static void clearAll(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        // clear() followed by apply() removes every key in the "home" file, not only the ones this
        // class sets.
        editor.clear().apply();
    }
}
