package com.cybenor.deluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

// The app's servers (hosts list, mirrors config, game page, install tracker) on 127.0.0.2:80
public class ServerTest extends AppTest {
  static final String GAME = "http://127.0.0.2/games/slotsmob?ref=deluxe_app";
  final MockWebServer server = new MockWebServer();
  /**
   * The server thread appends while the test thread reads, hence the copy-on-write list.
   */
  final List<String> requests = new CopyOnWriteArrayList<>();
  volatile String mirrors = "{\"links\": [\"127.0.0.9\", \"127.0.0.2\"], \"externals\": [\"ext.example\"]}";

  @Before
  public void startServer() throws Exception {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        requests.add(request.getMethod() + " " + request.getPath());
        MockResponse response = answer(request.getMethod(), request.getPath());
        // As a real server: no body after HEAD, or a kept-alive connection reads it as the next answer
        return request.getMethod().equals("HEAD") ? response.setBody("") : response;
      }
    });
    // Port 80 because the hosts are bare addresses and the app's URLs use the default port.
    server.start(InetAddress.getByName("127.0.0.2"), 80);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  private MockResponse answer(String method, String path) {
    if (path.equals("/hosts.json")) return new MockResponse().setBody("{\"hosts\": [\"127.0.0.2\"]}");
    if (path.equals("/app_mk5_mirrors.json"))
      return mirrors == null && method.equals("GET") ? new MockResponse().setResponseCode(500)
                                                     : new MockResponse().setBody(String.valueOf(mirrors));
    if (path.startsWith("/api-postback-installs/")) return new MockResponse();
    // The parameter in the content type lets a test check that UrlCache stores only "image/png".
    if (path.startsWith("/games/")) return new MockResponse().setHeader("Content-Type", "image/png; q=1").setBody("PNG");
    return new MockResponse().setResponseCode(404);
  }

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  @Test
  public void discoveryPicksAnsweringHostAndOpensFirstReachableMirror() throws Exception {
    start("127.0.0.9", "127.0.0.2");

    // The HEAD shows the app probes a host before fetching from it.
    assertTrue(requests.contains("HEAD /app_mk5_mirrors.json"));
    assertEquals(GAME, loadedUrl(R.id.webview));
    SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, 0);
    assertEquals("127.0.0.2", prefs.getString(MainActivity.PREFS_PREFERRED_URL, null));
    // The fetched config is saved byte for byte as the local copy.
    assertEquals(mirrors, Utils.loadStringFromInputStream(app.openFileInput(MainActivity.LOCAL_MIRRORS)));
    // The hosts list from /hosts.json is saved in the background, hence the polling.
    await(() -> Utils.loadStringFromInputStream(app.openFileInput(MainActivity.LOCAL_HOSTS)).contains("[\"127.0.0.2\"]"));
  }

  @Test
  public void failedMirrorsRequestIsAnsweredFromSavedCopy() throws Exception {
    start("127.0.0.2");
    // The first run saves the config. With mirrors null the next GET fails, so the page can only
    // come from the saved copy.
    destroy();
    mirrors = null;

    start("127.0.0.2");

    assertEquals(GAME, loadedUrl(R.id.webview));
  }

  @Test
  public void fakeModeLoadsFakeRunUrlWithRefId() throws Exception {
    mirrors = "{\"links\": [\"127.0.0.2\"], \"fake\": true, \"fakeRunUrl\": \"http://127.0.0.2/fake?a=1\", \"refId\": \"ref=srv\"}";
    start("127.0.0.2");

    // The refId is appended after '&' because fakeRunUrl already has a query.
    assertEquals("http://127.0.0.2/fake?a=1&ref=srv", loadedUrl(R.id.webview));
  }

  @Test
  public void noReachableMirrorOrHostOrBadHostsListShowsNoService() throws Exception {
    // Case 1: the host answers but its only mirror does not.
    mirrors = "{\"links\": [\"127.0.0.9\"]}";
    start("127.0.0.2");
    assertEquals(app.getString(R.string.noService), message());
    destroy();

    // Case 2: no host answers at all.
    start("127.0.0.9");
    assertEquals(app.getString(R.string.noService), message());
    assertEquals(View.GONE, activity.findViewById(R.id.webview).getVisibility());
    destroy();

    // Case 3: a hosts file with no hosts key. start() with no arguments leaves this file in place.
    try (FileOutputStream os = app.openFileOutput(MainActivity.LOCAL_HOSTS, 0)) {
      os.write("{}".getBytes("UTF-8"));
    }
    start();
    assertEquals(app.getString(R.string.noService), message());
    assertEquals(View.GONE, activity.findViewById(R.id.webview).getVisibility());
  }

  @Test
  public void installPostbackIsSentOnFirstStartOnly() throws Exception {
    start("127.0.0.9");
    SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, 0);
    // Waits for the first-run flag, which is set in the background, before checking the postback
    // request.
    await(() -> prefs.getBoolean(MainActivity.PREFS_FIRST_RUN, false));
    assertTrue(requests.contains("GET /api-postback-installs/?ref=deluxe_app"));
    destroy();
    requests.clear();

    start("127.0.0.9");
    // Gives a wrongly sent postback time to reach the server before asserting none came.
    Thread.sleep(300);
    assertFalse(requests.toString(), requests.stream().anyMatch(r -> r.contains("postback")));
  }

  @Test
  public void mirrorResourceIsCachedAndServedThroughAnyMirror() throws Exception {
    start("127.0.0.2");
    CustomWebView webView = activity.findViewById(R.id.webview);
    WebViewClient client = shadowOf(webView).getWebViewClient();

    // A host that is not a mirror is never intercepted.
    assertNull(client.shouldInterceptRequest(webView, "http://tracker.example/games/a.png"));
    await(() -> requests.contains("HEAD /games/a.png"));
    Thread.sleep(300);
    // The first mirror request is not served from cache yet; returning null lets WebView load it
    // while the copy is stored in the background.
    assertNull(client.shouldInterceptRequest(webView, "http://127.0.0.2/games/a.png"));
    await(() -> client.shouldInterceptRequest(webView, "http://127.0.0.9/games/a.png") != null);

    WebResourceResponse cached = client.shouldInterceptRequest(webView, "http://127.0.0.9/games/a.png");
    assertEquals("image/png", cached.getMimeType());
    assertEquals("PNG", Utils.loadStringFromInputStream(cached.getData()));
  }

  @Test
  public void newerVersionOffersUpdateAndOpensInstallerWhenDownloaded() throws Exception {
    // Version 2 with an update URL makes the app offer the download.
    mirrors = "{\"links\": [\"127.0.0.2\"], \"version\": 2, \"update\": \"http://127.0.0.2/app.apk\"}";
    start("127.0.0.2");
    assertEquals(app.getString(R.string.downloadUpdate), message());
    // The positive button enqueues the download of the update URL.
    click(AlertDialog.BUTTON_POSITIVE);

    DownloadManager.Request request = finishFirstDownload();
    assertEquals("http://127.0.0.2/app.apk", shadowOf(request).getUri().toString());
    assertTrue(shadowOf(request).getDestination().getPath().endsWith("/update.apk"));

    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The installer intent points at the downloaded file, whose name is update.apk.
    assertEquals(shadowOf(request).getDestination(), install.getData());
  }

  @Test
  public void externalLinksOpenInBrowserWithCookies() throws Exception {
    start("127.0.0.2");
    CustomWebView webView = activity.findViewById(R.id.webview);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // The cookie is set on the external URL so the test can check it is carried over.
    CookieManager.getInstance().setCookie("http://www.ext.example/page", "sid=1");

    assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.ext.example/page"));
    Intent browser = shadowOf(app).getNextStartedActivity();
    assertEquals(Uri.parse("http://www.ext.example/page"), browser.getData());
    // The WebView's cookies for that URL travel to the browser as a Cookie header in
    // EXTRA_HEADERS.
    assertEquals("sid=1", browser.getBundleExtra(Browser.EXTRA_HEADERS).getString("Cookie"));

    // Mirror URLs stay in the WebView and start no activity.
    assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.2/games/other"));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void connectivityChangesReloadOrWarn() throws Exception {
    start("127.0.0.2");
    CustomWebView webView = activity.findViewById(R.id.webview);
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo online = cm.getActiveNetworkInfo();

    // A null active network counts as offline.
    shadowOf(cm).setActiveNetworkInfo(null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.noInternet), message());
    click(AlertDialog.BUTTON_POSITIVE);
    // While offline, navigation is blocked and the warning is shown again.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.2/x"));
    assertEquals(app.getString(R.string.noInternet), message());

    shadowOf(cm).setActiveNetworkInfo(online);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    // Coming back online reloads the page once.
    assertEquals(1, shadowOf(webView).getReloadInvocations());
  }

  @Test
  public void storagePermissionDeniedAsksAgainOrGoesOn() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    start("127.0.0.2");
    // With storage denied, the mirrors config is not requested at start.
    assertFalse(requests.contains("GET /app_mk5_mirrors.json"));
    String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    int[] denied = {PackageManager.PERMISSION_DENIED};
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();

    // Request code 1 matches Utils.REQUEST_STORAGE.
    activity.onRequestPermissionsResult(1, storage, denied);
    assertEquals(app.getString(R.string.writeExternal), message());
    click(AlertDialog.BUTTON_POSITIVE);
    // The positive button asks again, which records a new permission request.
    assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

    activity.onRequestPermissionsResult(1, storage, denied);
    // The negative button goes on without storage, and the game page still loads.
    click(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(GAME, loadedUrl(R.id.webview));

    activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
    // Two GETs are expected: one from going on without storage, and one after the grant.
    assertEquals(2, requests.stream().filter(r -> r.equals("GET /app_mk5_mirrors.json")).count());
  }
}
