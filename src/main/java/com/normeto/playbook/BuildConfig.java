package com.normeto.playbook;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.normeto.playbook";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xiaomi";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "3.82017022317";
  public static final long BUILD_TIME_AT = 1487842151232L;
  public static final String CHANNEL = "xiaomi";
  public static final boolean INTERNAL_HOST = false;
}
