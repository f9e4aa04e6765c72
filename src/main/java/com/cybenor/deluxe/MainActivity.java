package com.cybenor.deluxe;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Browser;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity
    implements ConnectivityDelegate, View.OnSystemUiVisibilityChangeListener {
  private static final int TRY_COUNT = 2;
  public static final String LOCAL_HOSTS = "local_hosts.json";
  public static final String LOCAL_MIRRORS = "local_mirrors.json";
  public static final String SERVER_HOSTS = "hosts.json";
  public static final String SERVER_MIRRORS = "app_mk5_mirrors.json";
  public static final String PREFS_NAME = "MyPrefsFile";
  public static final String PREFS_FIRST_RUN = "WasRunBefore";
  public static final String PREFS_PREFERRED_URL = "PreferredUrl";
  private CustomWebView _webView;
  private Retrofit _retrofit;
  private SharedPreferences _prefs;
  private Set<String> _mirrors;
  private boolean _wasWebViewSetuped = false;
  private boolean _isWriteExternalStorageGranted = true;
  private String _refId;
  public DownloadReceiver onDownloadComplete;
  public static final String ASSETS_HOSTS = "hosts.json";
  public static final String ASSETS_MIRRORS = "mirrors.json";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.FullscreenTheme);
    super.onCreate(savedInstanceState);
    _prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    EventBus.getDefault().register(this);
    _sendRefId();
    _copyLocalSettings();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      android.webkit.WebView.setWebContentsDebuggingEnabled(true);
    }

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Set full screen view
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);
    setContentView(R.layout.main_activity);

    _webView = findViewById(R.id.webview);
    _setupLoadingView();
    _initRetrofits();

    if (savedInstanceState != null) _webView.restoreState(savedInstanceState);

    ConnectivityReceiver.sharedDelegate = this;

    getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

    onDownloadComplete = new DownloadReceiver(this);
    registerReceiver(
        onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    _webView.setOnImageItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        final Intent i = item.getIntent();
        Uri uri = Uri.parse(i.getExtras().getString(CustomWebView.URI_SHAREIMAGE));

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription(getResources().getString(R.string.shareImage));
        request.setTitle(getResources().getString(R.string.shareImage));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS, File.separator + "shared.png");
        request.setMimeType("image/*");
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(false);
        request.addRequestHeader("Cookie", "mma=118long");

        DownloadManager dm =
            (DownloadManager) MyApplication.getAppContext().getSystemService(DOWNLOAD_SERVICE);

        onDownloadComplete.setShareDownloadFile(dm.enqueue(request));
        return true;
      }
    });
  }

  @Subscribe
  public void onEvent(RestMirrorsEvent event) {
    _refId = event.refId();
    _mirrors = new HashSet<>(event.getMirrors());
    _resetUrlCache();
    _setOpenExternalLinks(event.getExternalLinks());

    if (event.fake()) {
      String fakeRunUrl = event.fakeRunUrl();
      String refId = _getRefId();
      if (refId != null) {
        fakeRunUrl += fakeRunUrl.contains("?") ? "&" : "?";
        fakeRunUrl += refId;
      }

      _webView.loadUrl(fakeRunUrl);
      _wasWebViewSetuped = true;
      return;
    }

    // Try to load previously successful connected URL
    String preferedUrl = _prefs.getString(PREFS_PREFERRED_URL, null);
    if (_mirrors.contains(preferedUrl))
      if (_loadIfReachable(preferedUrl)) {
        _checkNewAppVersion(event.version(), event.update());
        return;
      }

    for (int i = 0; i < TRY_COUNT; i++)
      for (String urlstr : event.getMirrors()) if (_loadIfReachable(urlstr)) {
        _checkNewAppVersion(event.version(), event.update());
        return;
      }

    MessageBox.showOk(this, getResources().getString(R.string.noService), null);
    _checkNewAppVersion(event.version(), event.update());
  }

  private void _sendRefId() {
    boolean wasRun = _prefs.getBoolean(PREFS_FIRST_RUN, false);
    if (!wasRun) {
      AsyncTask.execute(new Runnable() {
        @Override
        public void run() {
          HttpURLConnection con = null;
          try {
            HttpURLConnection.setFollowRedirects(false);
            con = (HttpURLConnection)
                      new URL("http://tracker.example/api-postback-installs/?" + _getRefId())
                          .openConnection();
            con.setRequestProperty("Accept-Encoding", "");
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
              _prefs.edit().putBoolean(PREFS_FIRST_RUN, true).apply();
          } catch (IOException e) {
            e.printStackTrace();
          } finally {
            if (con != null) con.disconnect();
          }
        }
      });
    }
  }

  private void _setOpenExternalLinks(List<String> links) {
    if (links != null)
      _webView.setOpenExternalLinks(new HashSet<>(links), new CustomWebView.OnOpenExternalLink() {
        @Override
        public void wantsToOpenURI(Uri uri, Bundle headers) {
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          intent.putExtra(Browser.EXTRA_HEADERS, headers);
          startActivity(intent);
        }
      });
  }

  private void _resetUrlCache() {
    UrlCache urlCache = new UrlCache(this, _mirrors);
    urlCache.setWriteExternalStorageGranted(_isWriteExternalStorageGranted);
    _webView.setCache(urlCache);
  }

  private void _checkNewAppVersion(int ver, final String updateLink) {
    try {
      PackageInfo pInfo;
      pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      if (pInfo.versionCode < ver) {
        MessageBox.showOk(this, getResources().getString(R.string.downloadUpdate),
            new IMessageBox() {
              @Override
              public void onConfirmed() {
                DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(updateLink));
                request.setDescription(getResources().getString(R.string.downloadNotif));
                request.setTitle(getResources().getString(R.string.downloadPrefix) + " " +
                                 getResources().getString(R.string.app_name));
                request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalFilesDir(MainActivity.this,
                    Environment.DIRECTORY_DOWNLOADS, File.separator + "update.apk");
                request.setMimeType("application/vnd.android.package-archive");
                request.allowScanningByMediaScanner();
                request.setVisibleInDownloadsUi(true);

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                onDownloadComplete.setOpenDownloadedFile(dm.enqueue(request));
              }

              @Override
              public void onCanceled() {}
            });
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("Error", "Can't read version info.");
    }
  }

  @Override
  public void onBackPressed() {
    if (_webView.canGoBack()) {
      _webView.goBack();
    } else {
      moveTaskToBack(true);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (_webView != null) _webView.pauseTimers();
  }

  @Override
  protected void onResume() {
    super.onResume();
    NotificationEventReceiver.startNotification(this);
    Utils.hideSystemUi(this);
    if (_webView != null) _webView.resumeTimers();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ConnectivityReceiver.sharedDelegate = null;
    getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    EventBus.getDefault().unregister(this);
    unregisterReceiver(onDownloadComplete);
    if (_webView != null) _webView.setCache(null);
  }

  @Override
  public void onStart() {
    super.onStart();
    if (!ConnectivityReceiver.isConnectionPresented()) {
      _webView.showWaiting();
      MessageBox.showOk(this, getResources().getString(R.string.noInternet), null);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    int idx = Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (idx != -1) {
      Log.v("MainActivity: ", "Permission: " + permissions[idx] + " was " + grantResults[idx]);

      _isWriteExternalStorageGranted = grantResults[idx] == PackageManager.PERMISSION_GRANTED;
      if (!_isWriteExternalStorageGranted) {
        MessageBox.showOk(this, getResources().getString(R.string.writeExternal),
            new IMessageBox() {
              @Override
              public void onConfirmed() {
                Utils.requestStoragePermission(MainActivity.this);
              }

              @Override
              public void onCanceled() {
                RestMirrors.sendRequest(_retrofit);
              }
            });
      } else if (_retrofit != null)
        RestMirrors.sendRequest(_retrofit);
    }
  }

  @Override
  public void onConnectionStatusChanged(boolean isConnected) {
    if (isConnected) {
      if (_wasWebViewSetuped)
        _webView.reload();
      else if (_retrofit != null)
        RestMirrors.sendRequest(_retrofit);
      else
        _initRetrofits();
    } else {
      MessageBox.showOk(this, getResources().getString(R.string.noInternet), null);
    }
  }

  @Override
  public void onSystemUiVisibilityChange(int visibility) {
    // If system ui is visible then hide it
    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
      _handler.removeCallbacks(hideSystemUiRunnable);
      _handler.postDelayed(hideSystemUiRunnable, 100);
    }
  }

  private final Handler _handler = new Handler();
  private final Runnable hideSystemUiRunnable = new Runnable() {
    @Override
    public void run() {
      Utils.hideSystemUi(MainActivity.this);
    }
  };

  private static final Interceptor offlineCacheInterceptor = new Interceptor() {
    @Override
    public Response intercept(Chain chain) throws IOException {
      Response originalResponse = chain.proceed(chain.request());

      List<String> segs = chain.request().url().encodedPathSegments();
      if (segs.size() > 0) {
        String localFileName = null;

        if (segs.get(0).equals(SERVER_MIRRORS)) localFileName = LOCAL_MIRRORS;

        if (localFileName != null) {
          String respStr = originalResponse.body().string();

          if (originalResponse.isSuccessful()) {
            FileOutputStream fos = MyApplication.getAppContext().openFileOutput(localFileName, 0);
            fos.write(respStr.getBytes());
            fos.close();
          }

          return originalResponse.newBuilder()
              .body(ResponseBody.create(originalResponse.body().contentType(), respStr))
              .build();
        }
      }

      return originalResponse;
    }
  };

  private void _initRetrofits() {
    OkHttpClient client =
        new OkHttpClient.Builder().addInterceptor(offlineCacheInterceptor).build();

    JSONObject json = null;
    try {
      InputStream is = openFileInput(LOCAL_HOSTS);
      json = new JSONObject(Utils.loadStringFromInputStream(is));

      JSONArray urls = json.getJSONArray("hosts");
      for (int j = 0; j < TRY_COUNT; j++)
        for (int i = 0; i < urls.length(); i++) {
          String url = urls.getString(i);
          String fullUrl = null;
          if (ConnectivityReceiver.isReachableUrl(url, 80) ||
              ConnectivityReceiver.isReachableUrl(url, 8080))
            fullUrl = "http://" + url;
          else if (ConnectivityReceiver.isReachableUrl(url, 443))
            fullUrl = "https://" + url;

          if (fullUrl != null) {
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
                (HttpURLConnection)new URL(fullUrl + File.separator + SERVER_MIRRORS)
                    .openConnection();

            con.setRequestMethod("HEAD");
            con.setRequestProperty("Accept-Encoding", "");

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
              // Create Retrofit
              _retrofit = new Retrofit.Builder()
                              .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                              .addConverterFactory(GsonConverterFactory.create())
                              .baseUrl(fullUrl)
                              .client(client)
                              .build();

              _updateHosts(new URL(fullUrl + File.separator + SERVER_HOSTS));
              con.disconnect();

              if (Utils.requestStoragePermission(this))
                RestMirrors.sendRequest(_retrofit);
              return;
            }
            con.disconnect();
          }
        }
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    if (ConnectivityReceiver.isConnectionPresented())
      MessageBox.showOk(this, getResources().getString(R.string.noService), null);
    else
      MessageBox.showOk(this, getResources().getString(R.string.noInternet), null);

    _webView.showWaiting();
  }

  private void _updateHosts(final URL hostsUrl) {
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        try {
          URLConnection connection = hostsUrl.openConnection();
          connection.setRequestProperty("Accept-Encoding", "");
          connection.connect();
          Utils.copyFiles(connection.getInputStream(), openFileOutput(LOCAL_HOSTS, 0));
        } catch (IOException e) {
          Log.e("Error: ", "Can't download host.json file");
        }
      }
    });
  }

  private void _copyLocalSettings() {
    try {
      if (!Utils.fileExists(this, LOCAL_HOSTS))
        Utils.copyFiles(getAssets().open(ASSETS_HOSTS), openFileOutput(LOCAL_HOSTS, 0));

      if (!Utils.fileExists(this, LOCAL_MIRRORS))
        Utils.copyFiles(getAssets().open(ASSETS_MIRRORS), openFileOutput(LOCAL_MIRRORS, 0));

    } catch (IOException e) {
      Log.e("Error: ", "Can't open local SERVER_MIRRORS file");
    }
  }

  private void _savePreferedUrl(String url) {
    SharedPreferences.Editor editor = _prefs.edit();
    editor.putString(PREFS_PREFERRED_URL, url);
    editor.apply();
  }

  // Background loading page; swallows move events so it can't be scrolled
  private void _setupLoadingView() {
    android.webkit.WebView backWebView = findViewById(R.id.webview_bg);
    backWebView.getSettings().setSupportZoom(false);
    backWebView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return (event.getAction() == MotionEvent.ACTION_MOVE);
      }
    });

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      backWebView.loadUrl("file:///android_asset/loading.html");
    else
      backWebView.loadUrl("file:///android_asset/loading41.html");
  }

  private boolean _loadIfReachable(String url) {
    String fullUrl = null;
    if (ConnectivityReceiver.isReachableUrl(url, 80) ||
        ConnectivityReceiver.isReachableUrl(url, 8080))
      fullUrl = "http://" + url;
    else if (ConnectivityReceiver.isReachableUrl(url, 443))
      fullUrl = "https://" + url;

    if (fullUrl != null) {
      android.webkit.CookieManager.getInstance().setCookie(fullUrl, "flavor=chromium");
      fullUrl += "/games/slotsmob";

      String refId = _getRefId();
      if (refId != null) {
        fullUrl += fullUrl.contains("?") ? "&" : "?";
        fullUrl += refId;
      }

      _webView.loadUrl(fullUrl);
      _savePreferedUrl(url);
      _wasWebViewSetuped = true;
      return true;
    }

    return false;
  }

  private String _getRefId() {
    if (_refId != null) return _refId;

    InputStream inputStream = getResources().openRawResource(R.raw.config);

    Properties properties = new Properties();
    try {
      properties.load(inputStream);
    } catch (IOException e) {
      return null;
    } finally {
      try {
        inputStream.close();
      } catch (IOException ignored) {
      }
    }
    return properties.getProperty("refId");
  }
}
