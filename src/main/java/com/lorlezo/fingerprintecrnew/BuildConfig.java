package com.lorlezo.fingerprintecrnew;

public final class BuildConfig {
  /** The Gradle build type. */
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorlezo.fingerprintecrnew";
  /** The version code. */
  public static final int VERSION_CODE = 150514;
  /** The version name. */
  public static final String VERSION_NAME = "15.5.14";
}
