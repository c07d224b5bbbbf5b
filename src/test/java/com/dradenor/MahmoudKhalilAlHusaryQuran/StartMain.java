/*
 * Runs the app under Robolectric as a console program. It builds the activity from the package's
 * launch intent and prints it, and when start.open names a navigation entry, it chooses that entry
 * and prints what follows. Before building a chosen screen it registers binders for the services
 * screens bind, then runs the started playlist managers for about ten seconds while idling the
 * main looper. Printing walks the view tree depth first, skipping hidden views and the toolbar,
 * and lists the toolbar's menu separately.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.InputStream;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start (not a test): opens the manifest's launcher activity under Robolectric and
 * prints what the screen shows. With -Dstart.open=<entry title or class name> it then chooses that
 * navigation entry and prints the screen it opens. Run by stubs/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

	@Test
	public void start() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// getLaunchIntentForPackage resolves the manifest's launcher activity; the intent is also
		// passed to buildActivity so the activity receives it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		Menu menu = show(activity);

		String open = System.getProperty("start.open", "");
		String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
		// An empty property skips the loop and prints only the launcher; entries are tried in menu
		// order, and the first match is opened before the method returns.
		for (int i = 0; !open.isEmpty() && i < classes.length; i++) {
			MenuItem item = menu.findItem(AndromoActivity.NAVIGATION_ITEM_ID + i);
			// A title must match exactly, while a class name must end with a dot plus the value,
			// so Audio339964 matches ...Quran.Audio339964 but not a class ending Audio1339964.
			if (open.equals(item.getTitle().toString()) || classes[i].endsWith("." + open)) {
				System.out.println("== choosing \"" + item.getTitle() + "\"");
				activity.onOptionsItemSelected(item);
				Intent next = shadowOf(activity).getNextStartedActivity();
				// No started intent means the entry opened nothing. A started intent with a
				// component opens a screen, while one without is implicit, such as a link, and
				// only its action and data are printed.
				if (next == null) {
					System.out.println("(no screen opened)");
				} else if (next.getComponent() != null) {
					// Bindings are registered before the screen is built so that its bind calls
					// during setup find them.
					bindServices();
					Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
					runStartedServices();
					show(screen);
				} else {
					System.out.println("sends " + next.getAction() + " " + next.getData());
				}
				return;
			}
		}
	}

	/** The services a screen binds, created as the system would create them. */
	private static void bindServices() {
		Application app = RuntimeEnvironment.getApplication();
		// The cache service is matched by intent and the audio service by component; each binder
		// comes from a freshly created service's onBind(null).
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
	}

	/** Runs the screen's playlist manager as the system would, for ten seconds. */
	@SuppressWarnings("unchecked")
	private static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// 100 rounds of about 100 ms give the ten seconds. Each round starts newly requested
		// managers, runs queued main-thread work, then sleeps so worker threads can progress.
		for (int i = 0; i < 100; i++) {
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				// Robolectric lists the binds as started too: only the playlist managers are run here
				String name = started.getComponent().getClassName();
				if (name.endsWith("_PlaylistManager")) {
					Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create().startCommand(0, 1);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	private static Menu show(Activity activity) throws Exception {
		// 100 ms of looper time lets posted work run before the views are read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		System.out.println("== " + activity.getClass().getSimpleName() + " | title: " + toolbar.getTitle());
		printViews(activity.getWindow().getDecorView(), toolbar);
		Menu menu = toolbar.getMenu();
		System.out.println("-- menu (" + menu.size() + " entries):");
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("   " + menu.getItem(i).getTitle());
		}
		return menu;
	}

	private static void printViews(View view, Toolbar toolbar) throws Exception {
		// A hidden view's whole subtree is skipped, as is the toolbar, whose title and menu are
		// printed separately.
		if (view.getVisibility() != View.VISIBLE || view == toolbar) {
			return;
		}
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			System.out.println("page: " + url);
			String asset = "file:///android_asset/";
			if (url != null && url.startsWith(asset)) {
				try (InputStream in = view.getContext().getAssets().open(url.substring(asset.length()));
						Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
					System.out.println("   " + s.next().replaceAll("(?s)<head>.*</head>", "").replaceAll("<a href=\"([^\"]*)\">", "[link $1] ")
							.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
				}
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i), toolbar);
			}
		}
	}
}
