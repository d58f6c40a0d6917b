package com.lansatro.animation2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lansatro.animation2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "free";
  public static final int VERSION_CODE = 245;
  public static final String VERSION_NAME = "0.17.5";
  public static final String FILES_AUTHORITY = "com.lansatro.animation2.fileprovider";
}
