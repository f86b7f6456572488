package com.altevo.easycoder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.altevo.easycoder.python";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "python";
  public static final int VERSION_CODE = 189;
  public static final String VERSION_NAME = "5.8.9-python";
}
