package com.quavarel.shangyunke;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quavarel.beizijinfu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "officialVersion";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.8";
}
