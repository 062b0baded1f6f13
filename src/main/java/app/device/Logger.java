/*
 * Thin static wrappers that pass a tag, a message and an optional Throwable to android.util.Log at
 * info or error level.
 */
package app.device;

import android.util.Log;

public class Logger {
  public static void info(String tag, String message) {
    Log.i(tag, message);
  }

  public static void error(String tag, String message) {
    Log.e(tag, message);
  }

  public static void error(String tag, String message, Throwable t) {
    Log.e(tag, message, t);
  }
}
