package tech.brisavik.kyc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "tech.brisavik.kyc";
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 38L;
  public static final String VERSION_NAME = "1.3.38";
}
