package com.mimeren.lightwaverf.helpers;

import android.os.Build;

/**
 * Helper Class for dealing with API Levels
 *
 */
public class ApiVersion {
    /**
     * Exact match only. For "this level or newer", use isAtleast.
     */
    public static boolean is(int ApiLevel) {
        return Build.VERSION.SDK_INT == ApiLevel;
    }

    /**
     * Checks whether the current api version is at-least the given param
     * @param ApiLevel - the Api level the current one must be equal to or newer than
     * @return - true if at least the param api, false otherwise
     */
    public static boolean isAtleast(int  ApiLevel) {
        return Build.VERSION.SDK_INT >= ApiLevel;
    }

    /**
     * Checks whether the current installed version is same as Froyo (API Level 8)
     *
     * @return true if API Level is equal to 8.
     */
    public static boolean isFroyo() {
        return is(Build.VERSION_CODES.FROYO);
    }

    /**
     * Checks whether the current installed version is same as GINGERBREAD (API Level 9).
     *
     * @return true if API Level is equal to 9.
     */
    public static boolean isGingerbread() {
        return is(Build.VERSION_CODES.GINGERBREAD);
    }

    /**
     * Checks whether the current installed version is same as HONEYCOMB (API Level 11).
     *
     * @return true if API Level is equal to 11.
     */
    public static boolean isHoneycomb() {
        return is(Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Checks whether the current installed version is same as HONEYCOMB_MR1 (API Level 12).
     *
     * @return true if API Level is equal to 12.
     */
    public static boolean isHoneycombMR1() {
        return is(Build.VERSION_CODES.HONEYCOMB_MR1);
    }

    /**
     * Checks whether the current installed version is same as ICE_CREAM_SANDWICH (API Level 14).
     *
     * @return true if API Level is equal to 14.
     */
    public static boolean isIceCreamSandwich() {
        return is(Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    /**
     * Checks whether the current installed version is same as ICE_CREAM_SANDWICH_MR1 (API Level 15).
     *
     * @return true if API Level is equal to 15.
     */
    public static boolean isIceCreamSandwichMR1() {
        return is(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }

    /**
     * Checks whether the current installed version is same as Jelly Bean (API Level 16).
     *
     * @return true if API Level is equal to 16.
     */
    public static boolean isJellyBean() {
        return is(Build.VERSION_CODES.JELLY_BEAN);
    }

    /**
     * Checks whether the current installed version is same as Jelly Bean MR1 (API Level 17).
     *
     * @return true if API Level is equal to 17.
     */
    public static boolean isJellyBeanMR1() {
        return is(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    /**
     * Checks whether the current installed version is same as Jelly Bean MR2 (API Level 18).
     *
     * @return true if API Level is equal to 18.
     */
    public static boolean isJellyBeanMR2() {
        return is(Build.VERSION_CODES.JELLY_BEAN_MR2);
    }
    /**
     * Checks whether the current installed version is same as Kitkat (API Level 19).
     *
     * @return true if API Level is equal to 19.
     */
    public static boolean isKitkat() {
        return is(Build.VERSION_CODES.KITKAT);
    }
    /**
     * The isAtleast* methods are true on the named level and every later one. For example, on API
     * 14 isAtleastHoneycomb is true while isHoneycomb is false.
     */
    public static boolean isAtleastFroyo() {
        return isAtleast(Build.VERSION_CODES.FROYO);
    }
    public static boolean isAtleastGingerbread() {
        return isAtleast(Build.VERSION_CODES.GINGERBREAD);
    }
    public static boolean isAtleastHoneycomb() {
        return isAtleast(Build.VERSION_CODES.HONEYCOMB);
    }
    public static boolean isAtleastHoneycombMR1() {
        return isAtleast(Build.VERSION_CODES.HONEYCOMB_MR1);
    }
    public static boolean isAtleastIceCreamSandwich() {
        return isAtleast(Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }
    public static boolean isAtleastIceCreamSandwichMR1() {
        return isAtleast(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }
    public static boolean isAtleastJellyBean() {
        return isAtleast(Build.VERSION_CODES.JELLY_BEAN);
    }
    public static boolean isAtleastJellyBeanMR1() {
        return isAtleast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }
    public static boolean isAtleastJellyBeanMR2() {
        return isAtleast(Build.VERSION_CODES.JELLY_BEAN_MR2);
    }
    public static boolean isAtleastKitkat() {
        return isAtleast(Build.VERSION_CODES.KITKAT);
    }
}
