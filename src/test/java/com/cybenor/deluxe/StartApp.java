/*
 * Grants storage and starts the activity with whatever hosts file is already present, with no
 * hosts written. It waits a second for background requests, then prints the WebView URL, the
 * latest dialog message and the saved hosts list. Nothing is asserted.
 */
package com.cybenor.deluxe;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

// The start (not a test): MainActivity in Robolectric, its host here, against the stand-in server of
// stubs/ on this machine's port 80; prints what the app did. See README.
public class StartApp extends AppTest {
  @Test
  public void run() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    start();
    Thread.sleep(1000);
    System.out.println("webview loaded: " + loadedUrl(R.id.webview));
    System.out.println("message shown: " + message());
    System.out.println("local_hosts.json: "
        + Utils.loadStringFromInputStream(app.openFileInput(MainActivity.LOCAL_HOSTS)));
  }
}
