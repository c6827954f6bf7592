package com.mimeren.lightwaverf;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.mimeren.lightwaverf";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "LightWaveRF";
  public static final int VERSION_CODE = 129;
  public static final String VERSION_NAME = "1.7.25";
}
