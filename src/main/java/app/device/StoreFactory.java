/*
 * Keeps one IdCache for the application context. It is built and loaded from its file on the first
 * call, and rebuilt only when a different application context arrives. The method is synchronized,
 * so concurrent first calls build a single instance.
 */
package app.device;

import android.content.Context;

/**
 * Hands out the app's one IdCache, loaded from its file the first time.
 */
public class StoreFactory {
  private static Context appContext;
  private static IdCache instance;

  public static synchronized IdCache create(Context context) {
    Context app = context.getApplicationContext();
    if (instance == null || appContext != app) {
      appContext = app;
      instance = new IdCache(app);
      instance.load();
    }
    return instance;
  }
}
