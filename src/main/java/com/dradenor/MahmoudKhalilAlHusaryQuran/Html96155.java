/*
 * Shows bundled HTML pages in a WebView, with a content banner ad below, and decides for each
 * followed link whether the WebView loads it or another app opens it. onCreate sets up the
 * WebView, attaches a ChromeClient for storage quota and geolocation prompts and a UrlLoadClient
 * for link routing, then loads a page from the intent, from saved state, or from a string
 * resource. UrlLoadClient records each routed link in lastUrl so that a later about:blank load can
 * replay or reload it. A geolocation prompt stores its callback and origin in fields until
 * onRequestPermissionsResult answers them under request code 1. pageLoading and refreshItem are
 * shared between the page callbacks and the options menu to show a progress view on the refresh
 * item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The final overrides give AndromoActivity this screen's activity classes, type label, title,
 * layout and ad decision.
 */
public class Html96155 extends AndromoActivity {

  /**
   * Both permissions are requested together under request code 1, and location is allowed only if
   * every one is granted.
   */
  private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

  private static AdPolicy adPolicy = new AdPolicy();

  private int requestCode = -1;
  int appNameResId = -1;
  MenuItem refreshItem;
  /**
   * Set to false here and never changed in this class, so sms and smsto links go to startIntent
   * and the custom branch of shouldOverrideUri is not reached.
   */
  private boolean customSchemeHandling = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished, so a menu created during a load can start
   * the progress view at once.
   */
  private boolean pageLoading = false;
  /**
   * Gates both the WebView setting in onCreate and the ChromeClient prompt; while it is false
   * every origin that asks for location is denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives built-in zoom, zoom support, overview mode and wide viewport together, while
   * the on-screen zoom buttons stay hidden either way.
   */
  private boolean zoomEnabled = true;
  /**
   * Holds a pending geolocation request from the prompt until the permission result arrives; it is
   * null when nothing is pending.
   */
  private GeolocationPermissions.Callback locationCallback = null;
  private String locationOrigin = null;

  /**
   * Calls a no-argument WebView method by name through reflection, so a method the platform lacks
   * is skipped instead of failing; it does nothing while webView is null.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      } catch (NoSuchMethodException e) {
        // Do nothing
      } catch (IllegalAccessException e) {
        // Do nothing
      } catch (InvocationTargetException e) {
        // Do nothing
      }
    }
  }

  @Override
  final public String[] getActivityClasses() {
    Resources res = getResources();
    return res.getStringArray(R.array.activity_000_classes);
  }

  @Override
  final protected String getActivityType() {
    return "HTML Archive";
  }

  @Override
  final protected String getActivityTitle() {
    return getString(R.string.Html96155_activity_title);
  }

  @Override
  final protected boolean shouldShowAds() {
    return adPolicy.isAllowed(this, "none");
  }

  @Override
  final protected void setContentLayout() {
    setContentView(R.layout.webview_main);
  }

  /**
   * Fills the same placeholder layout that onCreate loads its banner into.
   */
  @Override
  final public void refreshAds() {
    super.refreshAds();
    LinearLayout placeholderLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, placeholderLayout, AdConfig.AdPlacement.CONTENT);
  }

  /**
   * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
   * need onCreate to have run.
   */
  WebView webView;

  /**
   * Swaps the refresh item's view for the progress layout, which has no effect until the options
   * menu has set refreshItem.
   */
  protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // -1 marks an unset value, so the app name id is read only once.
    if (appNameResId == -1) {
      appNameResId = ThemeColors.getThemeId(this);
    }

    setActivityTitle(R.string.Html96155_activity_title);

    // Creates the CookieSyncManager that onPause, onResume and onPageFinished later reach through
    // getInstance().
    CookieSyncManager.createInstance(this);
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new UrlLoadClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    WebSettings webSettings = webView.getSettings();
    webSettings.setDatabaseEnabled(true);
    // Built from the package name, so a package named a.b gives /data/data/a.b/databases/.
    String databasePath = "/data/data/" + getPackageName() + "/databases/";
    webSettings.setDatabasePath(databasePath);

    webSettings.setDomStorageEnabled(true);

    // Mixed content mode and the third-party cookie setting are only called on Lollipop and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webSettings.setPluginState(WebSettings.PluginState.ON);
    }
    webSettings.setBuiltInZoomControls(zoomEnabled);
    webSettings.setDisplayZoomControls(false);
    webSettings.setSupportZoom(zoomEnabled);

    webSettings.setLoadWithOverviewMode(zoomEnabled);
    webSettings.setUseWideViewPort(zoomEnabled);

    // A download is offered to any app that can view the URL with its MIME type, and if none can,
    // the URL opens in a browser.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
        downloadIntent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(downloadIntent);
        } catch (ActivityNotFoundException e) {
          LinkUtils.openInBrowser(webView.getContext(), url);
        }
      }
    });

    // getStringExtra returns null when the extra is absent, which is why the test below checks for
    // null as well as empty.
    String navigationPageUrl = "";

    Intent intent = getIntent();
    if (intent != null) {
      navigationPageUrl = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.NAVIGATION_PAGE");
    }

    if (navigationPageUrl != null && !navigationPageUrl.equals("")) {
      String url = "file:///android_asset/Html96155" + navigationPageUrl;
      webView.loadUrl(url);
    } else {
      // With no navigation page, a recreated activity restores its saved WebView history, and a
      // fresh start loads the URL from the string resource.
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Html96155_webview_content));
      }
    }

    LinearLayout placeholderLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, placeholderLayout, AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);

    // Kept so the page callbacks can change the item's view; if a page is already loading when the
    // menu is built, the progress view starts right away.
    refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading) {
      startRefreshAnimation();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first steps through the WebView's history and only reaches the activity when there is
    // nothing left to go back to.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.refresh:
      if (webView != null) {
        // Reloading fires onPageStarted, which starts the progress view on this item.
        webView.reload();
      }
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pauses the WebView through reflection, and cookie syncing stops until onResume starts it
    // again.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Other request codes, and results that arrive with no pending geolocation request, go to the
    // superclass.
    if (requestCode != 1 || locationCallback == null || locationOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    } else {
      // Location is allowed only if at least one result came back and all of them are granted; for
      // example {GRANTED, DENIED} gives false, and an empty array also gives false.
      boolean allow = true;
      if (grantResults.length > 0) {
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            allow = false;
            break;
          }
        }
      } else {
        allow = false;
      }
      // The last argument false asks the WebView not to retain the decision; clearing both fields
      // afterwards stops a later result from reusing this callback.
      locationCallback.invoke(locationOrigin, allow, false);
      locationOrigin = null;
      locationCallback = null;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // onCreate uses this saved state only when the intent carries no navigation page.
    webView.saveState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  private final class ChromeClient extends WebChromeClient {
    @Override
    public final void onExceededDatabaseQuota(String url,
                                              String databaseIdentifier,
                                              long currentQuota, 
                                              long estimatedSize,
                                              long totalUsedQuota, 
                                              WebStorage.QuotaUpdater quotaUpdater) {
      // Each time a database outgrows its quota, the new quota is twice the estimated size, so an
      // estimate of 5 MB yields 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // Have we access permissions? Try to get it if necessary.
        if (ContextCompat.checkSelfPermission(Html96155.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(Html96155.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          locationCallback = callback;
          locationOrigin = origin;

          // Check if we should explain (show rationale) why we need permission
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html96155.this, Manifest.permission.ACCESS_FINE_LOCATION)
              || ActivityCompat.shouldShowRequestPermissionRationale(Html96155.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String permissionsRequestMessage = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Request permission
                  ActivityCompat.requestPermissions(Html96155.this, locationPermissions, 1);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  // Declining or cancelling the rationale dialog denies the origin without asking
                  // the system for the permission.
                  locationCallback.invoke(locationOrigin, false, false);
                  break;
                }
              }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                locationCallback.invoke(locationOrigin, false, false);
              }
            };
            // Both buttons share one click listener, which tells them apart by the value of which.
            new android.support.v7.app.AlertDialog.Builder(Html96155.this).setMessage(permissionsRequestMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
          } else {
            // request permission without rationale
            ActivityCompat.requestPermissions(Html96155.this, locationPermissions, 1);
          }
        } else {
          callback.invoke(origin, true, false);
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  private final class UrlLoadClient extends WebViewClient {

    /**
     * Holds the last link this client routed; an about:blank load reads it to decide whether to
     * replay that link or reload it.
     */
    String lastUrl = "";

    /**
     * Records the URI, then starts the SMS intent that LinkUtils builds for the scheme; any
     * exception while building or starting it shows a toast and returns false.
     */
    private boolean startIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = LinkUtils.createSmsIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception ex) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Records the URI and starts a plain intent for the given action; on any failure it shows the
     * message unless errorMessageId is 0, then returns false.
     */
    private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception ex) {
        if (errorMessageId != 0) {
          Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Returns true when the link was handled here (passed to another app, shown as a toast or
     * reloaded) and false to let the WebView load it; app links are checked first, then the fixed
     * schemes in order, then the remaining links.
     */
    private boolean shouldOverrideUri(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();

      if (UriUtils.isAppLink(uri)) {
        boolean started = LinkUtils.openAppLink(Html96155.this, uri);
        if (!started) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        Uri dialUri = UriUtils.toDialUri(uri);
        // Every fixed-scheme branch returns true whatever the intent helper reports, so the
        // WebView never loads these links itself.
        Uri newUri = UriFactory.normalize(dialUri, 5432);
        startIntentWithFallback(Intent.ACTION_DIAL, newUri, R.string.dialer_not_available);
        return true;
      } else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        Uri newUri = UriFactory.normalize(uri, 5432);
        startIntent(newUri, scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        Uri newUri = UriFactory.normalize(uri, 5418);
        startIntentWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        Uri newUri = UriFactory.normalize(uri, 5418);
        startIntentWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        Uri newUri = UriFactory.normalize(uri, 5432);
        startIntentWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        Uri newUri = UriFactory.normalize(uri, 5383);
        startIntentWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_url);
        return true;
      } else {
        // In custom mode web links stay in the WebView and any other link is converted and opened
        // in a browser; if the check or the conversion throws, the toast shows the shortened
        // original for web links, the converted URI if conversion finished, or else the original.
        if (customSchemeHandling) {
          Uri newUri = null;
          try {
            if (UriUtils.isWebLink(uri)) {
              lastUrl = url;
              return false;
            } else {
              newUri = UriFactory.toBrowserUri(uri);

              url = newUri.toString();
              try {
                LinkUtils.openInBrowser(view.getContext(), url);
              } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
              }
              lastUrl = url;
              return true;
            }
          } catch (Exception ex) {
            if (UriUtils.isWebLink(uri)) {
              String invalidLinkMessage = getString(R.string.failed_to_open_url, UriUtils.shortenUrl(UriUtils.toDisplayString(uri)));
              Toast.makeText(getApplicationContext(), invalidLinkMessage, Toast.LENGTH_SHORT).show();
              lastUrl = url;
              return true;
            } else if (newUri != null) {
              String invalidLinkMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri));
              Toast.makeText(getApplicationContext(), invalidLinkMessage, Toast.LENGTH_SHORT).show();
              lastUrl = url;
              return true;
            } else {
              String invalidLinkMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
              Toast.makeText(getApplicationContext(), invalidLinkMessage, Toast.LENGTH_SHORT).show();
              lastUrl = url;
              return true;
            }
          }
        } else if ("file:///android_asset/webkit/".equals(url)) {
          // Escape about:blank handling
          return false;
        } else if ("about:blank".equalsIgnoreCase(url)) {
          Uri previousUri = Uri.parse(lastUrl);
          boolean processingNeeded = false;
          if (previousUri != null) {
            String previousUriScheme = previousUri.getScheme();
            if ("andromo".equals(previousUriScheme) 
                || "tel".equals(previousUriScheme) 
                || "mailto".equals(previousUriScheme) 
                || "geo".equals(previousUriScheme) 
                || "market".equals(previousUriScheme) 
                || "vnd.youtube".equals(previousUriScheme) 
                || "sms".equals(previousUriScheme) 
                || "smsto".equals(previousUriScheme)) {
              processingNeeded = true;
            }
          }
          if (processingNeeded) {
            shouldOverrideUri(view, previousUri);
            return true;
          } else {
            // Grab last loaded url and reload the webview
            view.loadUrl(lastUrl);
            return true;
          }
        } else {
          // Ordinary links are recorded, then loaded by the WebView itself.
          lastUrl = url;
          // let the WebView handle the url
          return false;
        }
      }
    }

    final public void onLoadResource(WebView view, String url) {
    }

    /**
     * Ends the loading state, removes the progress view from the refresh item and pushes cookies
     * to storage.
     */
    final public void onPageFinished(WebView view, String url) {
      pageLoading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
      }
      // Make sure data gets to persistence
      CookieSyncManager.getInstance().sync();
    }

    /**
     * Marks a load in progress so a menu built later can show the progress view, and starts it now
     * if the menu already exists.
     */
    final public void onPageStarted(WebView view, String url, Bitmap favicon) {
      pageLoading = true;
      startRefreshAnimation();
    }

    final public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    final public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * Newer platforms call this overload, and it uses the same routing as the string overload
     * below.
     */
    @TargetApi(Build.VERSION_CODES.N)
    final public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return shouldOverrideUri(view, request.getUrl());
    }

    /**
     * Keeps all links inside our webView except for: lines starting with tel and mailto will be handled by the phone
     */
    final public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed without loading anything, and lastUrl takes that value;
      // any other URL is parsed and routed through shouldOverrideUri.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      } else {
        Uri uri = Uri.parse(url);
        return shouldOverrideUri(view, uri);
      }
    }
  }
}
