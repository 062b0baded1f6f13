/*
 * Gives tests the Robolectric application, sets the app key in its manifest metadata, and wraps
 * the application in a context whose permission checks all give one answer.
 */
package app.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.umeng.analytics.AnalyticsConfig;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the app, its key, and a context that grants or denies every permission
 * that the code asks about, so that no test names one.
 */
class TestSupport {
  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  static void setAppKey(String key) {
    Bundle metaData = new Bundle();
    metaData.putString(AnalyticsConfig.APPKEY_META_DATA, key);
    // The whole metadata Bundle is replaced, so only the key from the last call stays and any
    // other metadata is dropped.
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
        .applicationInfo.metaData = metaData;
  }

  static Context withPermissions(final boolean granted) {
    return new ContextWrapper(app()) {
      @Override
      public int checkCallingOrSelfPermission(String permission) {
        return granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
      }
    };
  }
}
