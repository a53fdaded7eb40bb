package com.evvevio.qinnza;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvevio.qinnza";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tencent";
  public static final int VERSION_CODE = 111;
  public static final String VERSION_NAME = "2.0.10";
}
