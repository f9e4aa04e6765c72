/*
 * Base for Robolectric tests. setUp gets the application; start can write a hosts list into
 * app-private storage and then runs MainActivity through setup. destroy tears the activity down
 * after each test and may also be called mid-test before a second start. The helpers read a
 * WebView's last URL and the latest dialog message, click dialog buttons, complete the first
 * download and poll a condition.
 */
package com.cybenor.deluxe;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

// Starts MainActivity as the launcher does, with the hosts list a test gives
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected Application app;
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
  }

  // The activity goes with its messages still open; message() then tells only what the next one shows
  @After
  public void destroy() {
    // The guard covers tests that never called start.
    if (controller != null) controller.pause().stop().destroy();
    // Clears the recorded dialogs so that message() after the next start cannot return a dialog
    // from the run before.
    ShadowAlertDialog.reset();
  }

  // With no hosts the app's own assets copy is used
  protected MainActivity start(String... hosts) throws Exception {
    // The file is written before setup so that onCreate reads it. With no hosts, any hosts file
    // left earlier in the same test stays as it is.
    if (hosts.length > 0) writeHosts(hosts);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    return activity;
  }

  private void writeHosts(String... hosts) throws Exception {
    StringBuilder json = new StringBuilder("{\"hosts\": [");
    // Example: ("a", "b") builds {"hosts": ["a", "b"]}; the hosts are not escaped.
    for (int i = 0; i < hosts.length; i++) json.append(i > 0 ? ", \"" : "\"").append(hosts[i]).append('"');
    // Mode 0 is MODE_PRIVATE, which replaces any earlier file.
    try (FileOutputStream os = app.openFileOutput(MainActivity.LOCAL_HOSTS, 0)) {
      os.write(json.append("]}").toString().getBytes("UTF-8"));
    }
  }

  protected String loadedUrl(int id) {
    return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
  }

  protected static String message() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Returns null when no dialog has been shown since the last reset.
    return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
  }

  protected static void click(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    // Runs the tasks that the click posted to the main looper before the caller's assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  // The first download enqueued, as DownloadManager hands it to the app when it is done
  protected DownloadManager.Request finishFirstDownload() {
    DownloadManager.Request request =
        shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
    // The status is set before the broadcast so that the app's query of download 0 reports
    // success. Id 0L matches the first request returned by getRequest(0).
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
    shadowOf(Looper.getMainLooper()).idle();
    return request;
  }

  protected static void await(Callable<Boolean> condition) throws Exception {
    // Polls up to 100 times at 50 ms, about 5 s, then asserts once more, so a condition that never
    // holds fails instead of hanging.
    for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(50);
    assertTrue(condition.call());
  }
}
