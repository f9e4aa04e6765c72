/*
 * Stream helpers, an app-private file check, the storage permission request and immersive
 * full-screen flags, used by the activity, UrlCache and the tests.
 */
package com.cybenor.deluxe;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
  /**
   * The tests pass 1 as the requestCode to onRequestPermissionsResult, matching this value.
   */
  private static final int REQUEST_STORAGE = 1;

  public static String loadStringFromInputStream(InputStream is) throws IOException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    copyFiles(is, os);
    // The whole stream is buffered in memory and decoded as UTF-8. copyFiles closes the input
    // stream, so a caller must not reuse it.
    return os.toString("UTF-8");
  }

  // Copies the whole stream and closes both ends
  public static void copyFiles(InputStream is, OutputStream os) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      int length;
      while ((length = is.read(buffer)) > 0) os.write(buffer, 0, length);
      os.flush();
    } finally {
      is.close();
      os.close();
    }
  }

  public static boolean fileExists(Context context, String fileName) {
    // Checks only the app's files directory, the same place openFileInput and openFileOutput use.
    return context.getFileStreamPath(fileName).exists();
  }

  // True when the permission is granted; else asks for it (the answer reaches onRequestPermissionsResult)
  public static boolean requestStoragePermission(Activity activity) {
    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
      return true;
    ActivityCompat.requestPermissions(activity, new String[] {permission}, REQUEST_STORAGE);
    return false;
  }

  public static void hideSystemUi(Activity activity) {
    // The layout flags keep content laid out as if the bars were hidden, so it does not jump.
    // IMMERSIVE_STICKY lets a swipe show the bars briefly, after which they hide again without a
    // visibility callback.
    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }
}
