/*
 * Checks the state right after a start with an unreachable host: the full-screen window flag, the
 * loading page in the background WebView, and the bundled mirrors config copied from assets into
 * app-private storage unchanged.
 */
package com.cybenor.deluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.WindowManager;

import org.junit.Test;

public class StartTest extends AppTest {
  @Test
  public void startsFullScreenWithLoadingPageAndLocalSettings() throws Exception {
    start("127.0.0.9");

    assertNotEquals(0, activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    assertEquals("file:///android_asset/loading.html", loadedUrl(R.id.webview_bg));
    assertEquals(Utils.loadStringFromInputStream(app.getAssets().open(MainActivity.ASSETS_MIRRORS)),
        Utils.loadStringFromInputStream(app.openFileInput(MainActivity.LOCAL_MIRRORS)));
  }
}
