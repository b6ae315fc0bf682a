package com.alvador.ninjump;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.eltanix.android.ninjumpdeluxe";
  public static final String BUILD_TYPE = "deluxeRelease";
  public static final String FLAVOR = "googleDeluxe";
  public static final int VERSION_CODE = 7030;
  public static final String VERSION_NAME = "2.2.1";
  // Fields from product flavor: google
  public static final String FLAVOR_storefront = "google";
  // Fields from product flavor: deluxe
  public static final String FLAVOR_base = "deluxe";
}
