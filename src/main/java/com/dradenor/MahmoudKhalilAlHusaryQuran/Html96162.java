/*
 * Shows an HTML page in an embedded WebView, with a content banner, location permission handling
 * for pages and routing of links to other apps. onCreate sets up the WebView, attaches
 * ChromeClient, PageClient and a download listener, then loads a bundled asset page named in the
 * launching intent, the saved WebView state, or a start URL from a string resource, in that order
 * of preference. ChromeClient parks a page's geolocation callback and origin in activity fields,
 * and onRequestPermissionsResult answers and clears them under request code 1. PageClient keeps
 * the refresh item's spinner in step with page loads and sends special-scheme links out as
 * intents, remembering lastUrl so a following about:blank can be recovered.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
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

public class Html96162 extends AndromoActivity {
    /**
     * Shared by every instance and built in the static initializer; shouldShowAds asks it with the
     * key "none".
     */
    private static AdPolicy adPolicy;
    /**
     * Both location permissions are requested together, always with request code 1.
     */
    private static String[] locationPermissions;
    /**
     * Set to -1 by the constructor to mean unset; onCreate fills it from ThemeColors.getThemeId
     * only while it is still -1.
     */
    int appNameResId;
    /**
     * When false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt at once.
     */
    private boolean geolocationEnabled;
    /**
     * Set together with pendingOrigin while a location prompt waits on the system or the rationale
     * dialog; onRequestPermissionsResult invokes it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingLocationCallback;
    private String pendingOrigin;
    /**
     * True from onPageStarted until onPageFinished, so a menu created in the middle of a load can
     * still show the spinner.
     */
    private boolean pageLoading;
    private int requestId;
    /**
     * Null until onCreateOptionsMenu runs, which is why every use of it checks for null first.
     */
    MenuItem refreshItem;
    /**
     * When true, sms links skip the SMS intent, and non-web links are rewritten to browser URIs
     * and opened outside; web links still load in the WebView.
     */
    private boolean useExternalHandler;
    /**
     * Drives five zoom and viewport settings in onCreate; defaults to true.
     */
    private boolean zoomEnabled;
    WebView webView;

    public Html96162() {
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.requestId = -1;
        this.appNameResId = -1;
        this.refreshItem = null;
        this.useExternalHandler = false;
        this.pendingLocationCallback = null;
        this.pendingOrigin = null;
        this.pageLoading = false;
    }

    static {
        Html96162.adPolicy = new AdPolicy();
        Html96162.locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    }

    // Invokes a no-argument WebView method by name, ignoring it where unavailable.
    private void callWebViewMethod(final String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included; the return value
                // of the call is discarded.
                WebView.class.getMethod(methodName).invoke(this.webView);
            }
            catch (NoSuchMethodException ex) {}
            catch (IllegalAccessException ex) {}
            catch (InvocationTargetException ex) {}
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Html96162_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return Html96162.adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The base refresh runs first and the content banner is then loaded again into the same
        // layout that onCreate uses.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Replaces the refresh icon with a progress view; onPageFinished restores the icon by setting
     * the action view back to null.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is the unset value from the constructor, so an id already assigned is kept.
        if (this.appNameResId == -1) {
            this.appNameResId = ThemeColors.getThemeId(this);
        }
        this.setActivityTitle(R.string.Html96162_activity_title);
        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        (this.webView = (WebView)this.findViewById(R.id.webView1)).setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data folder, e.g. /data/data/<package
        // name>/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both the mixed-content mode and third-party cookies are only available from API 21.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugin state is only set on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works but the on-screen buttons stay hidden, and the
        // page opens fitted to the screen width with a wide viewport.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to whichever app handles its URL and MIME type; if none does, the
        // URL is opened in a browser instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Html96162.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    LinkUtils.openInBrowser(Html96162.this.webView.getContext(), url);
                }
            }
        });
        String page = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, hence the null check that
            // follows.
            page = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            this.webView.loadUrl("file:///android_asset/Html96162" + page);
        }
        else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        }
        else {
            this.webView.loadUrl(this.getString(R.string.Html96162_webview_content));
        }
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a load started before the menu existed, onPageStarted found no item, so the spinner
        // is shown here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Back walks the WebView history first and only leaves the activity when there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The refresh item is reported as handled even when there is no WebView to reload.
        if (menuItem.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                this.webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing; onResume undoes both in
        // the same order.
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The labelled block makes break denied jump to the denial code after it, while every
        // other path returns inside. Example: grantResults {GRANTED, DENIED} stops the loop at
        // index 1 and the page is told no.
        denied: {
            // Request code 1 is the one used by both location requests in ChromeClient. An empty
            // result array, as when the request is interrupted, counts as a denial. So does any
            // single entry that is not granted.
            if (requestCode == 1 && this.pendingLocationCallback != null && this.pendingOrigin != null) {
                if (grantResults.length <= 0) {
                    break denied;
                }
                for (int length = grantResults.length, i = 0; i < length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        break denied;
                    }
                }
                // The arguments are origin, allow and retain; retain is false, so the WebView asks
                // again on the next request.
                this.pendingLocationCallback.invoke(this.pendingOrigin, true, false);
                this.pendingLocationCallback = null;
                this.pendingOrigin = null;
            }
            else {
                // Other request codes, or a result with no waiting callback, go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            return;
        }
        this.pendingLocationCallback.invoke(this.pendingOrigin, false, false);
        this.pendingLocationCallback = null;
        this.pendingOrigin = null;
    }

    protected void onResume() {
        super.onResume();
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history so that onCreate can bring it back through restoreState.
        this.webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded it is raised to twice the estimated size, e.g. an
            // estimate of 5 MB is granted 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Html96162.this.geolocationEnabled) {
                // If both permissions are already held, the page gets access at once and nothing
                // is stored.
                if (ContextCompat.checkSelfPermission(Html96162.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html96162.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before asking because the answer arrives later, in
                // onRequestPermissionsResult or in the dialog.
                Html96162.this.pendingLocationCallback = callback;
                Html96162.this.pendingOrigin = origin;
                // If the system gives no rationale for either permission, it is asked directly;
                // otherwise an explanation dialog comes first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html96162.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Html96162.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Html96162.this, Html96162.locationPermissions, 1);
                    return;
                }
                final String permissionsRequestMessage = Html96162.this.getString(R.string.location_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Negative denies at once, while positive asks the system, which answers in
                        // onRequestPermissionsResult.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Html96162.this.pendingLocationCallback.invoke(Html96162.this.pendingOrigin, false, false);
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Html96162.this, Html96162.locationPermissions, 1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                };
                // Cancelling the dialog with back or an outside tap counts as a denial.
                new android.support.v7.app.AlertDialog.Builder(Html96162.this).setMessage(permissionsRequestMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Html96162.this.pendingLocationCallback.invoke(Html96162.this.pendingOrigin, false, false);
                    }
                }).create().show();
                return;
            }
            // With geolocation disabled, every origin is denied without asking.
            callback.invoke(origin, false, false);
        }
    }

    private final class PageClient extends WebViewClient
    {
        /**
         * The last URL that was handled or let through; an about:blank request uses it to recover.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(final WebView webView, final String url) {
        }

        @Override
        public final void onPageFinished(final WebView webView, final String url) {
            // Clears the loading flag, restores the refresh icon and writes cookies to storage.
            Html96162.this.pageLoading = false;
            if (Html96162.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Html96162.this.refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
            Html96162.this.pageLoading = true;
            Html96162.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * Used from API 24 on; older versions call the String overload below, and both reach
         * handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            return this.handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A null or empty URL is not loaded: it is stored as lastUrl and the load is
            // cancelled.
            if (url != null && !url.equals("")) {
                return this.handleUrl(webView, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }

        /**
         * Returns true when the app has dealt with the URL and the WebView must not load it, false
         * to let the WebView load it. The checks run in order: app links, then fixed schemes, then
         * the external-handler mode, then the asset root and about:blank.
         */
        private boolean handleUrl(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!LinkUtils.openAppLink(Html96162.this, uri)) {
                    Toast.makeText(Html96162.this.getApplicationContext(), Html96162.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // DIAL opens the dialer with the number filled in, without placing a call.
                this.launchActionIntent("android.intent.action.DIAL", UriFactory.normalize(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // SMS links are only handled here when useExternalHandler is false; otherwise they
            // fall through to the external branch.
            if (!Html96162.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchUriIntent(UriFactory.normalize(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.launchActionIntent("android.intent.action.VIEW", UriFactory.normalize(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.launchActionIntent("android.intent.action.VIEW", UriFactory.normalize(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.launchActionIntent("android.intent.action.VIEW", UriFactory.normalize(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.launchActionIntent("android.intent.action.VIEW", UriFactory.normalize(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            if (Html96162.this.useExternalHandler) {
                Uri fixedUri = null;
                String fixedUrl = null;
                openExternally: {
                    try {
                        // Even in this mode, web links stay in the WebView.
                        if (UriUtils.isWebLink(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        // A failure while converting leaves fixedUri null and jumps to the failure
                        // messages below.
                        fixedUri = UriFactory.toBrowserUri(uri);
                        fixedUrl = fixedUri.toString();
                    }
                    catch (Exception ex) {
                        break openExternally;
                    }
                    try {
                        try {
                            // A missing browser only shows a toast, and the link still counts as
                            // handled.
                            LinkUtils.openInBrowser(webView.getContext(), fixedUrl);
                        }
                        catch (ActivityNotFoundException ex) {
                            Toast.makeText(Html96162.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = fixedUrl;
                        return true;
                    }
                    catch (Exception ex) {}
                }
                // Opening outside the app failed: report the link that could not be opened.
                if (UriUtils.isWebLink(uri)) {
                    Toast.makeText(Html96162.this.getApplicationContext(), Html96162.this.getString(R.string.failed_to_open_url, UriUtils.shortenUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else {
                    // A converted link that failed to open is reported by its converted form and
                    // recorded as lastUrl.
                    if (fixedUri != null) {
                        Toast.makeText(Html96162.this.getApplicationContext(), Html96162.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = fixedUrl;
                        return true;
                    }
                    Toast.makeText(Html96162.this.getApplicationContext(), Html96162.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url;
                return true;
            }
            // The asset webkit root is passed straight to the WebView and does not change lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                // A blank page after a special link: handle that link again, otherwise reload the last page.
                final Uri previousUri = Uri.parse(this.lastUrl);
                boolean handledScheme = false;
                if (previousUri != null) {
                    final String previousScheme = previousUri.getScheme();
                    handledScheme = ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme));
                }
                if (handledScheme) {
                    this.handleUrl(webView, previousUri);
                    return true;
                }
                // For example, after page A loads normally, a request for about:blank reloads A.
                webView.loadUrl(this.lastUrl);
                return true;
            }
            else {
                this.lastUrl = url;
                return false;
            }
        }

        /**
         * Records the URI as lastUrl before launching, so a later about:blank runs it again. On
         * any launch failure it shows messageId as a toast, unless messageId is 0, and returns
         * false.
         */
        private boolean launchActionIntent(final String action, final Uri uri, final int messageId) {
            this.lastUrl = uri.toString();
            try {
                Html96162.this.startActivity(new Intent(action, uri));
                return true;
            }
            catch (Exception ex) {
                if (messageId != 0) {
                    Toast.makeText(Html96162.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Does the same for sms links using LinkUtils.createSmsIntent, with a fixed failure toast.
         */
        private boolean launchUriIntent(final Uri uri, final String scheme) {
            this.lastUrl = uri.toString();
            try {
                Html96162.this.startActivity(LinkUtils.createSmsIntent(uri, scheme));
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(Html96162.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }
}
