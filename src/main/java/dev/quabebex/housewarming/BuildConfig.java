package dev.quabebex.housewarming;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.quabebex.housewarming";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.2";
  public static final String DEFAULT_HOST = "default-host.example";
}
