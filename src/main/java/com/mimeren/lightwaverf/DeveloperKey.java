package com.mimeren.lightwaverf;

/**
 * Constants for developer key.
 */
public class DeveloperKey {

    /**
     * Compile-time constant, so callers inline it and must be recompiled if it changes.
     */
    public static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";


}
