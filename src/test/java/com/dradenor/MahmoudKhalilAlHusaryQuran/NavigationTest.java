/*
 * Tests the app's screens and link handling under Robolectric. launch checks that the launcher
 * intent names Html96155 and starts it. The tests then pick toolbar menu entries through
 * onOptionsItemSelected or hand URLs to the page's WebViewClient, and read back which activity was
 * started or which toast was shown. Menu entry ids are NAVIGATION_ITEM_ID plus the entry's index
 * in the activity_000_classes array. With checkActivities on, starting an intent that nothing
 * resolves fails, and installAppFor decides which links do resolve.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Html96155 launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Html96155.class.getName(), intent.getComponent().getClassName());
		Html96155 activity = Robolectric.buildActivity(Html96155.class, intent).setup().get();
		// Runs work posted during setup before the test looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Menu menuOf(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/**
	 * True means the screen handled the link itself, by another app, a toast or nothing at all;
	 * false lets the WebView load it.
	 */
	private static boolean openLink(Activity activity, String url) {
		WebView webView = (WebView) activity.findViewById(R.id.webView1);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		return client.shouldOverrideUrlLoading(webView, url);
	}

	/**
	 * Registers an app that answers ACTION_VIEW for exactly this URL, so with checkActivities on,
	 * only that link can be opened.
	 */
	private void installAppFor(String url) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "some.app";
		info.activityInfo.name = "some.app.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
	}

	@Test
	public void launcherShowsTitlePageAndEveryEntry() throws Exception {
		Html96155 activity = launch();
		assertEquals(app.getString(R.string.Html96155_activity_title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		// The launcher screen shows the index page from the asset folder that bears its name.
		String page = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertEquals("file:///android_asset/Html96155/index.html", page);

		String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
		Menu menu = menuOf(activity);
		assertEquals(classes.length + 1, menu.size()); // the page's refresh item, then the entries
		// Entry 1 is Html96162 and entry 2 is the store entry.
		assertEquals(app.getString(R.string.Html96162_activity_title), menu.findItem(AndromoActivity.NAVIGATION_ITEM_ID + 1).getTitle());
		assertEquals(app.getString(R.string.Market258780_activity_title), menu.findItem(AndromoActivity.NAVIGATION_ITEM_ID + 2).getTitle());
	}

	@Test
	public void choosingAScreenEntryStartsThatScreen() {
		Html96155 activity = launch();
		String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < classes.length; i++) {
			// The store entry opens a link rather than a screen of the app, so it is checked in
			// its own test.
			if (!classes[i].endsWith(".Market258780")) {
				assertTrue(activity.onOptionsItemSelected(menuOf(activity).findItem(AndromoActivity.NAVIGATION_ITEM_ID + i)));
				Intent started = shadowOf(activity).getNextStartedActivity();
				assertNotNull(classes[i] + " not started", started);
				assertEquals(classes[i], started.getComponent().getClassName());
				// The started class must be declared in the manifest, or resolveActivity returns
				// null.
				assertNotNull(classes[i], app.getPackageManager().resolveActivity(started, 0));
			}
		}

		activity.onOptionsItemSelected(menuOf(activity).findItem(AndromoActivity.NAVIGATION_ITEM_ID + 1));
		// Starting the screen from the recorded intent shows that Html96162 sets its own title.
		Activity next = Robolectric.buildActivity(Html96162.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(app.getString(R.string.Html96162_activity_title), ((Toolbar) next.findViewById(R.id.toolbar)).getTitle());
	}

	@Test
	public void storeEntryOpensTheStoreAppOrElseTheWebPage() {
		Html96155 activity = launch();
		shadowOf(app).checkActivities(true);
		// With only the store's web address resolvable, the entry opens that web page.
		installAppFor("http://play.google.com/store/apps/details?id=com.dradenor.MahmoudKhalilAlHusaryQuran");
		activity.onOptionsItemSelected(menuOf(activity).findItem(AndromoActivity.NAVIGATION_ITEM_ID + 2));
		assertEquals("http://play.google.com/store/apps/details?id=com.dradenor.MahmoudKhalilAlHusaryQuran",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// Once the market link also resolves, the entry prefers it over the web page.
		installAppFor("market://details?id=com.dradenor.MahmoudKhalilAlHusaryQuran");
		activity.onOptionsItemSelected(menuOf(activity).findItem(AndromoActivity.NAVIGATION_ITEM_ID + 2));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.dradenor.MahmoudKhalilAlHusaryQuran", started.getDataString());
	}

	@Test
	public void webLinksGoToTheirAppsAndPagesStay() {
		Html96155 activity = launch();
		assertTrue(openLink(activity, "tel:+20123"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The '+' is percent-encoded in the dial intent's data.
		assertEquals("tel:%2B20123", dial.getDataString());

		assertTrue(openLink(activity, "mailto:info@example.com"));
		assertEquals("mailto:info@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(openLink(activity, "market://details?id=x"));
		assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());

		// A page among the app's assets stays in the WebView: the result is false and no activity
		// is started.
		assertFalse(openLink(activity, "file:///android_asset/Html96155/about.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void linkWithoutAnAppShowsWhyNothingOpened() {
		Html96155 activity = launch();
		shadowOf(app).checkActivities(true);
		// No dialer resolves, yet the link is still consumed; the toast explains why.
		assertTrue(openLink(activity, "tel:123"));
		assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appLinkOpensTheNamedScreenAtItsPage() {
		Html96155 activity = launch();
		// The host, in lower case, names the target screen, and the path becomes the
		// NAVIGATION_PAGE extra, which that screen loads from its own asset folder.
		assertTrue(openLink(activity, "andromo://html96162/help.html"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("/help.html", started.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.NAVIGATION_PAGE"));
		Activity next = Robolectric.buildActivity(Html96162.class, started).setup().get();
		assertEquals("file:///android_asset/Html96162/help.html", shadowOf((WebView) next.findViewById(R.id.webView1)).getLastLoadedUrl());

		// A host that names no screen starts nothing and shows failed_to_open_url with the link.
		assertTrue(openLink(activity, "andromo://nowhere"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(app.getString(R.string.failed_to_open_url, "andromo://nowhere"), ShadowToast.getTextOfLatestToast());
	}
}
