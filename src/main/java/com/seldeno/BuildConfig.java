package com.seldeno;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.seldeno";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
