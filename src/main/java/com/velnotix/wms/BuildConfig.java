package com.velnotix.wms;

/**
 * BuildConfig. DO NOT EDIT.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.velnotix.wms";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 20001295;

  public static final String VERSION_NAME = "1.2.95";
}
