package com.telmenia.fnmm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telmenia.fnmm";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.7.11";
  public static final int VERSION_CODE = 1007011;
}
