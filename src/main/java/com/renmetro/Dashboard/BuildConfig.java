package com.renmetro.Dashboard;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renmetro.Dashboard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "enterprise";
  public static final int VERSION_CODE = 194794;
  public static final String VERSION_NAME = "4.8.0";
  public static final String TELEMETRY_URL = "http://127.0.0.1:8765/telemetry";
}
