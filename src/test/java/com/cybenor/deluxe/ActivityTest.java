package com.cybenor.deluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// What the activity does by itself, with no server found
public class ActivityTest extends AppTest {
  CustomWebView webView;

  @Before
  public void startWithoutServer() throws Exception {
    start("127.0.0.9");
    webView = activity.findViewById(R.id.webview);
  }

  @Test
  public void imageContextMenuSharesDownloadedImage() throws Exception {
    // Fakes a long-press on an image so createContextMenu builds the share item.
    shadowOf(webView).setHitTestResult(
        ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://127.0.0.2/a.png"));
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    webView.createContextMenu(menu);
    assertEquals(app.getString(R.string.shareImage), menu.getItem(0).getTitle().toString());

    menu.performItemAction(menu.getItem(0), 0);
    ResolveInfo sharer = new ResolveInfo();
    sharer.activityInfo = new android.content.pm.ActivityInfo();
    sharer.activityInfo.packageName = "com.example.sharer";
    sharer.activityInfo.name = "Share";
    // Registers a receiver for image sends before the download completes, so the share intent has
    // a target.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_SEND).setType("image/*"), sharer);
    // Completing the download is what triggers the chooser, and the destination file name is fixed
    // as shared.png.
    DownloadManager.Request request = finishFirstDownload();
    assertEquals("http://127.0.0.2/a.png", shadowOf(request).getUri().toString());
    assertTrue(shadowOf(request).getDestination().getPath().endsWith("/shared.png"));

    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(app.getString(R.string.openByApp), chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(shadowOf(request).getDestination(), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void dailyNotificationOpensMainActivity() throws Exception {
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
    // The alarm is expected about 24 hours from now; the 60 s delta allows for time passing
    // between scheduling and this check.
    assertEquals(Duration.ofHours(24).toMillis(), alarm.triggerAtTime - System.currentTimeMillis(), 60000);

    Intent fired = shadowOf(alarm.operation).getSavedIntent();
    // Robolectric never fires alarms, so the receiver is called by hand with the intent saved in
    // the alarm's PendingIntent.
    new NotificationEventReceiver().onReceive(app, fired);
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(NotificationIntentService.class.getName(), service.getComponent().getClassName());
    // startService only records the intent here, so the service is built and onHandleIntent is
    // called directly.
    Robolectric.buildService(NotificationIntentService.class, service).create().get().onHandleIntent(service);

    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(nm).getAllNotifications().get(0);
    assertEquals(app.getString(R.string.notificationTitle), shadowOf(notification).getContentTitle());
    assertEquals(new ComponentName(app, MainActivity.class),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent());
  }

  @Test
  public void backGoesBackInWebViewElseMovesTaskBackAndSystemUiHidesAgain() {
    shadowOf(webView).setCanGoBack(true);
    // With history, back goes back in the page. Without history, the task moves to the back rather
    // than finishing.
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    shadowOf(webView).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());

    View decor = activity.getWindow().getDecorView();
    decor.setSystemUiVisibility(0);
    // Clearing the flags and reporting the change should make the activity hide the bars again
    // after a delay. idleFor advances the main looper clock by 100 ms so that delayed task runs.
    activity.onSystemUiVisibilityChange(0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
  }

  @Test
  public void webViewClientsFollowThePage() {
    WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    chrome.onReceivedTitle(webView, "Slots");
    assertEquals("Slots", activity.getTitle().toString());

    WebView.WebViewTransport transport = webView.new WebViewTransport();
    // onCreateWindow must put a new WebView into the transport carried by the message.
    chrome.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
    assertNotNull(transport.getWebView());

    View video = new View(activity);
    boolean[] hidden = {false};
    // A custom view, such as full-screen video, takes the WebView's place in the same parent.
    // Hiding it restores the WebView and calls the callback passed here.
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    assertEquals(View.GONE, webView.getVisibility());
    assertEquals(webView.getParent(), video.getParent());
    chrome.onHideCustomView();
    assertEquals(View.VISIBLE, webView.getVisibility());
    assertNull(video.getParent());
    assertTrue(hidden[0]);

    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    // An error in a subframe leaves the page visible, while a main-frame error hides the WebView.
    shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), null);
    assertEquals(View.VISIBLE, webView.getVisibility());
    shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), null);
    assertEquals(View.GONE, webView.getVisibility());
    // After a main-frame error, reload goes back one page instead of reloading.
    shadowOf(webView).setCanGoBack(true);
    webView.reload();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertEquals(0, shadowOf(webView).getReloadInvocations());

    webView.loadUrl("http://127.0.0.2/games/slotsmob");
    // Clearing lastUrl proves that the load seen next comes from the console-message handler and
    // not from the earlier loadUrl.
    ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null);
    // This warning, which comes from window.close, makes the activity load the current page's URL
    // again.
    chrome.onConsoleMessage(new ConsoleMessage(
        "Scripts may close only the windows that were opened by it.", "", 1, ConsoleMessage.MessageLevel.WARNING));
    assertEquals("http://127.0.0.2/games/slotsmob", shadowOf(webView).getLastLoadedUrl());
  }

  /**
   * Every method call on the proxy returns forMainFrame, so only isForMainFrame and other boolean
   * methods can be used on it.
   */
  private static WebResourceRequest request(boolean forMainFrame) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> forMainFrame);
  }
}
