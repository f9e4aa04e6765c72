package com.cybenor.deluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;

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
import org.robolectric.RuntimeEnvironment;

// The app's servers (hosts list, mirrors config, game page, install tracker) on 127.0.0.2:80
public class ServerTest extends AppTest {
  static final String GAME = "http://127.0.0.2/games/slotsmob?ref=deluxe_app";
  final MockWebServer server = new MockWebServer();
  final List<String> requests = new CopyOnWriteArrayList<>();
  volatile String mirrors = "{\"links\": [\"127.0.0.9\", \"127.0.0.2\"], \"externals\": [\"ext.example\"]}";

  @Before
  public void startServer() throws Exception {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        requests.add(request.getMethod() + " " + request.getPath());
        String path = request.getPath();
        if (path.equals("/hosts.json")) return new MockResponse().setBody("{\"hosts\": [\"127.0.0.2\"]}");
        if (path.equals("/app_mk5_mirrors.json"))
          return mirrors == null && request.getMethod().equals("GET") ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(String.valueOf(mirrors));
        if (path.startsWith("/api-postback-installs/")) return new MockResponse();
        return new MockResponse().setResponseCode(404);
      }
    });
    server.start(InetAddress.getByName("127.0.0.2"), 80);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  @Test
  public void discoveryPicksAnsweringHostAndOpensFirstReachableMirror() throws Exception {
    start("127.0.0.9", "127.0.0.2");

    assertTrue(requests.contains("HEAD /app_mk5_mirrors.json"));
    assertEquals(GAME, loadedUrl(R.id.webview));
    SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, 0);
    assertEquals("127.0.0.2", prefs.getString(MainActivity.PREFS_PREFERRED_URL, null));
    assertEquals(mirrors, Utils.loadStringFromInputStream(app.openFileInput(MainActivity.LOCAL_MIRRORS)));
    await(() -> Utils.loadStringFromInputStream(app.openFileInput(MainActivity.LOCAL_HOSTS)).contains("[\"127.0.0.2\"]"));
  }

  @Test
  public void failedMirrorsRequestIsAnsweredFromSavedCopy() throws Exception {
    start("127.0.0.2");
    destroy();
    mirrors = null;

    start("127.0.0.2");

    assertEquals(GAME, loadedUrl(R.id.webview));
  }

  @Test
  public void fakeModeLoadsFakeRunUrlWithRefId() throws Exception {
    mirrors = "{\"links\": [\"127.0.0.2\"], \"fake\": true, \"fakeRunUrl\": \"http://127.0.0.2/fake?a=1\", \"refId\": \"ref=srv\"}";
    start("127.0.0.2");

    assertEquals("http://127.0.0.2/fake?a=1&ref=srv", loadedUrl(R.id.webview));
  }

  @Test
  public void noReachableMirrorOrHostShowsNoService() throws Exception {
    mirrors = "{\"links\": [\"127.0.0.9\"]}";
    start("127.0.0.2");
    assertEquals(app.getString(R.string.noService), message());
    destroy();
    resetMessageBox();

    start("127.0.0.9");
    assertEquals(app.getString(R.string.noService), message());
  }

  @Test
  public void installPostbackIsSentOnFirstStartOnly() throws Exception {
    start("127.0.0.9");
    SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, 0);
    await(() -> prefs.getBoolean(MainActivity.PREFS_FIRST_RUN, false));
    assertTrue(requests.contains("GET /api-postback-installs/?ref=deluxe_app"));
    destroy();
    requests.clear();

    start("127.0.0.9");
    Thread.sleep(300);
    assertFalse(requests.toString(), requests.stream().anyMatch(r -> r.contains("postback")));
  }
}
