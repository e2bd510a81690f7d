package com.bosch.smartlife;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bosch.smartlife";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bic";
  public static final int VERSION_CODE = 121;
  public static final String VERSION_NAME = "1.1.4";

  public static final String ROUTER_ADDRESS = "https://api.router.example";
  public static final Integer TEST_MODE = 0;
}
