package id.aldetec.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "id.aldetec.app";
  public static final String BUILD_TYPE = "debug";
  public static final String API_BASE_URL = "https://payments.example/api";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
}
