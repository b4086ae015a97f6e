package com.caltenor.ai.mdisdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.caltenor.ai.mdisdk";
  public static final String BUILD_TYPE = "release";
  public static final int SARDINE_SDK_VERSION_CODE = 15;
  public static final String SARDINE_SDK_VERSION_NAME = "1.0.15";
}
