/*
 * Keeps the application context in a static field during onCreate, so static code with no Context
 * of its own, such as RestMirrors, can reach app-private files.
 */
package com.cybenor.deluxe;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
  private static Context _context;

  @Override
  public void onCreate() {
    super.onCreate();
    _context = getApplicationContext();
  }

  public static Context getAppContext() { return _context; }
}
