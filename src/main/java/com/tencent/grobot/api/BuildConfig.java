package com.tencent.grobot.api;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.tencent.grobot.api";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gcloud";
  public static final String VERSION_NAME = "5.1.3";
  public static final String FULL_VERSION_NAME = VERSION_NAME + ".121";
  public static final String BUILD_TIME = "2025/11/17 11:06";
  public static final boolean IS_GCLOUD = Boolean.parseBoolean("true");
}
