/*
 * Sets up a WebView for the app's page and routes its traffic through the hooks below. An optional
 * UrlCache answers the requests it already holds and learns missed ones from background HEAD
 * requests. Hosts on a chosen list are handed to an external-open callback, and navigation is
 * blocked with a message while offline. Shared fields tie the callbacks together: loadUrl records
 * _mainPageUrl for the console-warning reload, onReceivedError sets _wasError through showWaiting
 * so that reload goes back, and _customView with _customViewCallback pairs each full-screen show
 * with its hide. setCache and setOpenExternalLinks affect only requests made after they are
 * called.
 */
package com.cybenor.deluxe;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomWebView extends WebView {
    /**
     * Extra key under which the touched image's URL is stored in the share menu item's Intent,
     * where the image click listener can read it back.
     */
    public static final String URI_SHAREIMAGE = "uri";
    /**
     * Menu item id; the context menu handler forwards only clicks carrying this id.
     */
    private static final int ITEM_SHAREIMAGE = 1;
    /**
     * Text looked for inside WARNING console messages; when it appears, the main page is loaded
     * again.
     */
    private static final String RELOAD_PAGE_MESSAGE = "Scripts may close only the windows that were opened by it.";
    /**
     * While null, requests are not intercepted and the WebView loads everything itself.
     */
    private UrlCache _urlCache;
    /**
     * Host substrings: a navigation whose host contains any entry goes to _onOpenExternalLink
     * instead of this view.
     */
    private Set<String> _openInBrowserURLs;
    private OnOpenExternalLink _onOpenExternalLink;
    private MenuItem.OnMenuItemClickListener _onImageClickListener;
    /**
     * Last URL given to the single-argument loadUrl; the console-warning handler reloads it.
     */
    private String _mainPageUrl;
    /**
     * Non-null only while a full-screen view is shown; a second show request is refused while it
     * is set.
     */
    private View _customView;
    private WebChromeClient.CustomViewCallback _customViewCallback;
    /**
     * Set when a main-frame load failed, so that the next reload steps back to the previous page
     * instead of reloading the failure.
     */
    private boolean _wasError = false;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init(attrs, 0);
    }

    /**
     * Cookies are accepted, third-party ones too from API 21. JavaScript may open windows, which
     * onCreateWindow receives. Mixed content is never allowed from API 21. From API 17, media
     * plays without a user gesture and file URLs cannot reach other files or origins. A background
     * colour of 0 makes the view transparent.
     */
    protected void _init(AttributeSet attrs, int defStyle) {
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
        this.setWebChromeClient(new MyWebChromeClient());
        this.setWebViewClient(new MyWebViewClient());

        WebSettings settings = this.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }

        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.setScrollbarFadingEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setKeepScreenOn(true);
        this.setBackgroundColor(0);
    }

    /**
     * The previous cache is closed before it is replaced; passing null turns interception off.
     */
    public void setCache(UrlCache urlCache) {
        if (_urlCache != null) {
            _urlCache.close();
        }
        _urlCache = urlCache;
    }

    /**
     * External opening works only when both the host set and the callback are non-null.
     */
    public void setOpenExternalLinks(Set<String> uris, OnOpenExternalLink onOpenExternalLink) {
        _openInBrowserURLs = uris;
        _onOpenExternalLink = onOpenExternalLink;
    }

    public void setOnImageItemClickListener(MenuItem.OnMenuItemClickListener onImageClickListener) {
        _onImageClickListener = onImageClickListener;
    }

    /**
     * The URL is recorded after the load starts; other loadUrl overloads do not update
     * _mainPageUrl.
     */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        _mainPageUrl = url;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);

        HitTestResult result = getHitTestResult();

        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                if (item.getItemId() == ITEM_SHAREIMAGE) {
                    return _onImageClickListener != null && _onImageClickListener.onMenuItemClick(item);
                }
                return false;
            }
        };

        if (result.getType() == HitTestResult.IMAGE_TYPE || result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            Intent i = new Intent();
            i.putExtra(URI_SHAREIMAGE, result.getExtra());
            menu.add(0, ITEM_SHAREIMAGE, 0, R.string.shareImage).setOnMenuItemClickListener(handler).setIntent(i);
        }
    }

    @Override
    public void reload() {
        // After an error with history, goBack leaves the failed page and clears the flag. With no
        // history, a plain reload happens and the flag stays set.
        if (_wasError && canGoBack()) {
            goBack();
            _wasError = false;
        } else {
            super.reload();
        }
    }

    /**
     * Hides the page until onPageFinished makes it VISIBLE again, and marks the error so that the
     * next reload goes back.
     */
    public void showWaiting() {
        this.setVisibility(View.GONE);
        _wasError = true;
    }

    /**
     * The receiver gets the target URI and a Bundle that holds the page's cookies under "Cookie"
     * when there are any.
     */
    interface OnOpenExternalLink {
        void wantsToOpenURI(Uri uri, Bundle headers);
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Requires the view's context to be an Activity; the page title becomes the window
            // title.
            Activity activity = ((Activity) getContext());
            activity.setTitle(title);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // A new blank WebView is handed back through the transport, and true accepts the
            // window request; it is not added to any layout here.
            WebView newWebView = new WebView(view.getContext());
            WebViewTransport transport = (WebViewTransport) resultMsg.obj;
            if (transport != null) {
                transport.setWebView(newWebView);
            }
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The requested orientation is ignored; both overloads share one path.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view at a time: a second request is refused at once by calling its
            // own hidden callback.
            if (_customView != null) {
                callback.onCustomViewHidden();
            } else {
                _customView = view;
                // The page is hidden and the custom view is added to the same parent, which must
                // be a ViewGroup.
                CustomWebView.this.setVisibility(View.GONE);
                ((ViewGroup) CustomWebView.this.getParent()).addView(view);
                _customViewCallback = callback;
            }
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Undoes the show step in reverse: page visible, custom view hidden and removed, the
            // saved callback told. Clearing _customView then allows the next show.
            if (_customView != null) {
                CustomWebView.this.setVisibility(View.VISIBLE);
                _customView.setVisibility(View.GONE);
                ((ViewGroup) CustomWebView.this.getParent()).removeView(_customView);
                _customViewCallback.onCustomViewHidden();
                _customView = null;
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            boolean ret;
            // On the window-close warning, _mainPageUrl is loaded again through this class's
            // loadUrl, and true consumes the message so it is not logged further.
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING &&
                    consoleMessage.message().contains(RELOAD_PAGE_MESSAGE)) {
                loadUrl(_mainPageUrl);
                ret = true;
            } else {
                ret = super.onConsoleMessage(consoleMessage);
            }
            return ret;
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures hide the page; failed subresources are ignored.
            if (request.isForMainFrame()) showWaiting();
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
            // Both intercept overloads, by request and by string, end in the same cache lookup.
            return _shouldInterceptRequest(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return _shouldInterceptRequest(view, url);
        }

        /**
         * A cache hit is returned as the response. A miss returns null so the WebView loads the
         * resource itself, while a background HEAD request fetches its headers. Only a 200 answer
         * is stored, with content type, encoding and the first value of each header, so only later
         * requests for that URL can be answered from the cache. Redirects are not followed, so 3xx
         * answers are never stored.
         */
        private WebResourceResponse _shouldInterceptRequest(final WebView view, final String url) {
            WebResourceResponse res = null;
            if (_urlCache != null) {
                res = _urlCache.load(url);
                if (res == null) {

                    // Not cached yet: fetch the headers in the background so the resource can be cached
                    final String uri = url;
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            HttpURLConnection con = null;
                            try {
                                URL url = new URL(uri);
                                HttpURLConnection.setFollowRedirects(false);
                                con = (HttpURLConnection) url.openConnection();
                                con.setRequestProperty("Cookie", "mma=118long");
                                con.setRequestMethod("HEAD");
                                // _urlCache is read again here because setCache may have replaced
                                // or cleared it while the request ran.
                                if (con.getResponseCode() == HttpURLConnection.HTTP_OK && _urlCache != null) {
                                    _urlCache.addResourceIfNeeded(Uri.parse(uri), con.getContentType(), con.getContentEncoding(), _convertedHeaders(con.getHeaderFields()));
                                }
                            } catch (IOException exp) {
                                Log.d("Webview: ", "Can't load headers for cache.");
                            } finally {
                                if (con != null) {
                                    con.disconnect();
                                }
                            }

                        }
                    });
                }
            }

            return res;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return _handleUri(view, Uri.parse(url), super.shouldOverrideUrlLoading(view, url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return _handleUri(view, request.getUrl(), super.shouldOverrideUrlLoading(view, request));
        }

        private boolean _handleUri(WebView view, Uri uri, boolean superRes) {
            boolean res = superRes;
            String host = uri.getHost();
            // A URI with no host, for example a mailto link, gets an empty host so the contains
            // checks below can run.
            if (host == null) {
                host = "";
            }
            String scheme = uri.getScheme();
            Activity activity = (Activity) CustomWebView.this.getContext();
            if (!ConnectivityReceiver.isConnectionPresented()) {

                MessageBox.showOk(activity, getResources().getString(R.string.noInternet),  null);

                res = true;
            } else {
                if (host.contains("about:blank") || scheme.contains("about:blank")) {
                    view.setVisibility(WebView.INVISIBLE);
                    res = true;
                } else {
                    if (_openInBrowserURLs != null && _onOpenExternalLink != null) {
                        for (String url : _openInBrowserURLs) {
                            if (host.contains(url)) {
                                Bundle headers = new Bundle();
                                // The cookies for this URI are copied so the external opener can
                                // carry the same session.
                                String cookies = CookieManager.getInstance().getCookie(uri.toString());
                                if (cookies != null)
                                    headers.putString("Cookie", cookies);
                                _onOpenExternalLink.wantsToOpenURI(uri, headers);
                                res = true;
                                break;
                            }
                        }
                    }
                }
            }
            return res;
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            Activity activity = (Activity) CustomWebView.this.getContext();
            if (!ConnectivityReceiver.isConnectionPresented()) {

                MessageBox.showOk(activity, getResources().getString(R.string.noInternet),  null);

            } else {
                if (url == null || url.contains("about:blank")) {
                    return;
                }
                super.onPageFinished(view, url);

                view.setVisibility(WebView.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
            // Blank or null URLs skip the default start handling.
            if (url == null || url.contains("about:blank")) {
                return;
            }
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Keeps only the first value of each header, so a header sent more than once loses its later
     * values. HttpURLConnection lists the status line under a null key, which HashMap accepts.
     */
    private static Map<String, String> _convertedHeaders(Map<String, List<String>> headers) {
        Map<String, String> convertedHeaders = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            convertedHeaders.put(entry.getKey(), entry.getValue().get(0));
        }

        return convertedHeaders;
    }
}
