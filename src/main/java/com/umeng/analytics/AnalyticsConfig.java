/*
 * Holds process-wide static settings: the app key read from the manifest, the session continuation
 * window, a duration switch and an optional location. They are public mutable statics, so a test
 * can change them, as the report example does with the continuation window.
 */
package com.umeng.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Settings of the library that an app, or a test, may change.
 */
public class AnalyticsConfig {
  /** The name of the manifest meta-data that holds the host app's key. */
  public static final String APPKEY_META_DATA = "app.device.APPKEY";

  /** A session ended less than this long ago is continued rather than replaced. */
  public static long kContinueSessionMillis = 30000L;

  public static boolean ACTIVITY_DURATION_OPEN = true;

  /**
   * Null until setLocation is called, then stored as latitude followed by longitude.
   */
  private static double[] location;

  /**
   * The host app's key from its manifest meta-data, or null where there is none.
   */
  public static String getAppkey(Context context) {
    try {
      ApplicationInfo info = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      // A missing meta-data bundle and a missing key both give null, as does a package that cannot
      // be found.
      return info.metaData == null ? null : info.metaData.getString(APPKEY_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /**
   * Each call replaces the whole array, so getLocation returns the most recent pair.
   */
  public static void setLocation(double latitude, double longitude) {
    location = new double[] {latitude, longitude};
  }

  /**
   * The last latitude and longitude given to setLocation, or null.
   */
  public static double[] getLocation() {
    return location;
  }
}
