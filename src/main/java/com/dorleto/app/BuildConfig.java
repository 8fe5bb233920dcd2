package com.dorleto.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dorleto.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String BASE_URL_LOCAL = "http://10.0.2.2:8080/";
  public static final String BASE_URL_PROD = "https://app-backend.example/";
  public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
  public static final String WS_BASE_URL_LOCAL = "ws://10.0.2.2:8080/";
  public static final String WS_BASE_URL_PROD = "wss://app-backend.example/";
}
