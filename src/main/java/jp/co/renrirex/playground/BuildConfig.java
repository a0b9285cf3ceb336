package jp.co.renrirex.playground;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.renrirex.playground";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playground";
  public static final int VERSION_CODE = 402;
  public static final String VERSION_NAME = "12.10.3.402";
  public static final String REVENUECAT_API_KEY = "YOUR_REVENUECAT_API_KEY";
  public static final String REVENUECAT_OFFERING_COURSE = "courses";
  public static final String REVENUECAT_OFFERING_NORMAL_ADD_PLAYS = "add_plays";
  public static final String REVENUECAT_OFFERING_DISCOUNT_ADD_PLAYS = "add_plays_discount";
  public static final String REVENUECAT_OFFERING_TICKET = "tickets";
  public static final String MAP_ACTIVITY_CLASS = "jp.co.renrirex.playground.map.MapActivity";
  public static final String FIXED_PRICE_PACKAGE_ID = "jp.co.renrirex.playground.add_play_01";
  public static final boolean IS_SQOOL = false;
  public static final String WEB_APP_URL = "https://webapp.example/";
  public static final String STORAGE_URL_PREFIX = "gs://app-storage.example";
}
