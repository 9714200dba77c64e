package ru.zaltanix.lectionary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.zaltanix.lectionary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodPlay";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.4.0";
  // Fields from product flavor: prod
  public static final String FLAVOR_version = "prod";
  // Fields from product flavor: play
  public static final String FLAVOR_distribution = "play";
}
