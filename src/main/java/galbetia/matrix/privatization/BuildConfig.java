package galbetia.matrix.privatization;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "galbetia.matrix.privatization";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 201;
  public static final String VERSION_NAME = "2.0.1";
  public static final String MAJOR_DOMAIN = "YOUR_MAJOR_DOMAIN";
  public static final long MAJOR_DOMAIN_ID = 0L;
  public static final String PRIMARY_ACCOUNT = "10000000000";
  public static final String PRIMARY_PASSWORD = "YOUR_PASSWORD";
}
