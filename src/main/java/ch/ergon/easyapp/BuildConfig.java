package ch.ergon.easyapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.job3000.workhub";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40803;
  public static final String VERSION_NAME = "4.8.3";
}
