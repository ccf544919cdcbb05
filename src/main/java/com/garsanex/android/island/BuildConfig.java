package com.garsanex.android.island;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garsanex.android.island";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "android";
  public static final int VERSION_CODE = 307;
  public static final String VERSION_NAME = "4.0.16";
  public static final String BUILD_TIME = "2024-03-18 14:07 GMT+4";
  public static final String GIT_SHA = "null";
}
