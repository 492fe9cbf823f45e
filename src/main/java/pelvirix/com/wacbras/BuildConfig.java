package pelvirix.com.wacbras;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  // Field from default config.
  public static final String APPLICATION_ID = "pelvirix.com.wacbras";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 223;
  // Field from default config.
  public static final String VERSION_NAME = "4.5.4";
}
