package com.PriraLin.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.PriraLin.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0";
  public static final String API_URL = "https://reader-service.example";
  public static final String APP_NAME = "PriraLin";
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final String BUNDLE_IDENTIFIER = "com.PriraLin";
  public static final String ENV = "release";
  public static final String FLAVOR = "prod";
}
