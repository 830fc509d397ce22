package com.eltevel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.eltevel.halloween";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "halloween";
  public static final int VERSION_CODE = 84;
  public static final String VERSION_NAME = "30.10.2020-halloween";
}
