package org.normelia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.normelia";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.7.30";
  public static final int VERSION_CODE = 107;
}
