package com.mimeren.lightwaverf;

public class Util {

    /**
     * True when s is neither null nor empty.
     */
    public static boolean stringPresent(String s) {
        return s != null && s.length() > 0;
    }
}
