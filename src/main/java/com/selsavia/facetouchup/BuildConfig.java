package com.selsavia.facetouchup;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selsavia.facetouchup";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "4.1.2";
  public static final String SENTRY_DNS = "YOUR_SENTRY_DSN";
  public static final String BASE_URL = "https://webapi.sample-app.example";
}
