package braledex.kiosko;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "braledex.tukano";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tukano";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "1.8.121622";
}
