package com.telvatec.treadmill;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvatec.treadmill";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME = "220921  08:43:30";
  public static final String VERSION_NAME = "1.6.0";
  public static final int VERSION_CODE = 1600;
}
