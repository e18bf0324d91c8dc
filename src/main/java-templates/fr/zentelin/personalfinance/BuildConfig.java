package fr.zentelin.personalfinance;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "fr.zentelin.personalfinance";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "2.0.0";
  public static final String API_BASE_URL = "${api.base.url}";
}
