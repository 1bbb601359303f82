package com.brarilia.mavapi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.brarilia.mavapi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm";
  public static final int VERSION_CODE = 282;
  public static final String VERSION_NAME = "2.7.0";
  // Fields from default config.
  public static final String LIBRARY_PACKAGE_NAME = "com.brarilia.mavapi";
  public static final String EngineVersion = "8.3.62.118";
}
