package com.obvaria.tetekelly;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.obvaria.tetekelly";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APP_KEY = "YOUR_APP_KEY";
  public static final String WS_URL = "wss://app.example/ws";
  public static final String HOME_URL = "https://app.example/";

  public static final String VERSION_NAME = "2.0.0";
  public static final int VERSION_CODE = 25;
}
