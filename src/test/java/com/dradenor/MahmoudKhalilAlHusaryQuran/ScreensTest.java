/*
 * Opens each listed Audio screen from the launcher's navigation menu, then drives it with the
 * Screen helper from Audio339931Test. It checks rows, playback states, time-label blinking, tags
 * in the info dialog and caching against the screen's own resource arrays. Those arrays are found
 * from the class's simple name, so each screen needs arrays such as Audio339964_track_files. One
 * receiver per check call collects STATE_CHANGED states, and the list is cleared before each
 * screen's play so indices 0 and 1 belong to that screen.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio screens other than Audio339931, each opened from its navigation entry and run as the program
 * joins it: its list, playback through AudioService with the time shown while playing and blinking while
 * paused, the track info with the file's tags, and a download.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void screens339964To339985ListPlayBlinkShowTagsAndDownload() throws Exception {
		check(Audio339964.class, Audio339965.class, Audio339967.class, Audio339968.class, Audio339970.class,
			Audio339971.class, Audio339972.class, Audio339973.class, Audio339974.class, Audio339975.class,
			Audio339976.class, Audio339977.class, Audio339978.class, Audio339979.class, Audio339980.class,
			Audio339981.class, Audio339982.class, Audio339983.class, Audio339984.class, Audio339985.class);
	}

	@Test
	public void screens339986To340012ListPlayBlinkShowTagsAndDownload() throws Exception {
		check(Audio339986.class, Audio339987.class, Audio339989.class, Audio339990.class, Audio339991.class,
			Audio339992.class, Audio339993.class, Audio339994.class, Audio339995.class, Audio339998.class,
			Audio339999.class, Audio340000.class, Audio340001.class, Audio340002.class, Audio340003.class,
			Audio340004.class, Audio340005.class, Audio340006.class, Audio340008.class, Audio340010.class,
			Audio340011.class, Audio340012.class);
	}

	@Test
	public void screens340013To340048ListPlayBlinkShowTagsAndDownload() throws Exception {
		check(Audio340013.class, Audio340015.class, Audio340016.class, Audio340017.class, Audio340019.class,
			Audio340024.class, Audio340029.class, Audio340030.class, Audio340031.class, Audio340032.class,
			Audio340033.class, Audio340035.class, Audio340036.class, Audio340037.class, Audio340038.class,
			Audio340039.class, Audio340041.class, Audio340048.class);
	}

	@Test
	public void screens340052To340093ListPlayBlinkShowTagsAndDownload() throws Exception {
		check(Audio340052.class, Audio340053.class, Audio340054.class, Audio340055.class, Audio340056.class,
			Audio340057.class, Audio340058.class, Audio340059.class, Audio340060.class, Audio340061.class,
			Audio340067.class, Audio340071.class, Audio340074.class, Audio340080.class, Audio340086.class,
			Audio340087.class, Audio340088.class, Audio340089.class, Audio340091.class, Audio340092.class,
			Audio340093.class);
	}

	@Test
	public void infoWithNoPendingTrackSaysItCouldNotBeGot() throws Exception {
		Audio339931Test.Screen screen = new Audio339931Test.Screen(Audio339965.class);
		try {
			// No row has been chosen, so asking for dialog 3 leaves no dialog and shows the
			// unable_to_get_track_info toast instead.
			screen.activity.showDialog(3);
			screen.idle(50);
			assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(screen.activity).getDialogById(3));
		} finally {
			screen.close();
		}
	}

	private String[] array(Class<?> screen, String name) {
		// E.g. Audio339964 and _track_titles look up R.array.Audio339964_track_titles;
		// getIdentifier returns 0 when there is no such array, and getStringArray(0) then throws.
		return app.getResources().getStringArray(
			app.getResources().getIdentifier(screen.getSimpleName() + name, "array", app.getPackageName()));
	}

	private static String text(Activity activity, Dialog dialog, int id) {
		// Searches the dialog when one is given and the activity otherwise, returning null when
		// the view is not found.
		TextView view = (TextView) (dialog != null ? dialog.findViewById(id) : activity != null ? activity.findViewById(id) : null);
		return view == null ? null : view.getText().toString();
	}

	/** The current-time label's visibility, read every 100 ms for 1.1 s: all the shown states, each once. */
	private static List<Boolean> timeShown(Audio339931Test.Screen screen) {
		List<Boolean> shown = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			Boolean visible = screen.activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE;
			// Each value is added only the first time it is seen, so a steady label yields [true]
			// and a blinking one yields two entries in the order they appeared.
			if (!shown.contains(visible)) {
				shown.add(visible);
			}
			screen.idle(100);
		}
		return shown;
	}

	/** Opens each screen from the launcher's navigation and runs its jobs. */
	@SafeVarargs
	private final void check(Class<? extends Activity>... screens) throws Exception {
		// setup runs the launcher through create, start and resume, so its toolbar menu exists.
		Html96155 launcher = Robolectric.buildActivity(Html96155.class).setup().get();
		// Full class names in menu order: an entry's menu item id is NAVIGATION_ITEM_ID plus its
		// index in this list.
		List<String> entries = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
		final List<String> states = new ArrayList<>();
		IntentFilter filter = new IntentFilter(Audio339931Test.P + "broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver stays registered across every screen of this call, appending each state in
		// the order it arrives.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra(Audio339931Test.P + "extra.STATE"));
			}
		}, filter);
		for (Class<? extends Activity> cls : screens) {
			String name = cls.getSimpleName();
			launcher.onOptionsItemSelected(((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu()
				.findItem(AndromoActivity.NAVIGATION_ITEM_ID + entries.indexOf(cls.getName())));
			// The menu choice only records a start request; the test checks the requested class,
			// then opens the screen itself through Screen.
			assertEquals(cls.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

			final String[] titles = array(cls, "_track_titles");
			final String[] files = array(cls, "_track_files");
			final Audio339931Test.Screen screen = new Audio339931Test.Screen(cls);
			try {
				// The adapter must hold one row per entry in the screen's file array, with row 1
				// titled by titles[1].
				assertEquals(name, files.length, screen.adapter().getItemCount());
				assertEquals(name, titles[1], screen.rowText(1, R.id.row_title));

				states.clear();
				screen.row(0).performClick();
				// Waits until audio plays and the title label shows row 0's title; the first two
				// recorded states must then be Preparing followed by Playing.
				screen.pumpUntil(() -> screen.audio.isPlaying()
					&& titles[0].equals(text(screen.activity, null, R.id.track_title)));
				assertEquals(name, files[0], screen.audio.getCurrentItem().uri);
				assertEquals(name, Arrays.asList("Preparing", "Playing"), states.subList(0, 2));
				// While playing, the time stays visible in every read; pausing makes it blink,
				// giving both values; resuming makes it steady again.
				assertEquals(name, Arrays.asList(true), timeShown(screen));
				screen.click(R.id.pause);
				screen.pumpUntil(() -> screen.audio.isPaused());
				assertEquals(name, 2, timeShown(screen).size());
				screen.click(R.id.play);
				screen.pumpUntil(() -> screen.audio.isPlaying());
				assertEquals(name, Arrays.asList(true), timeShown(screen));

				// Tags are registered for the first file's URI before the dialog opens, so the
				// retriever shadow returns them when the dialog reads that file.
				DataSource source = DataSource.toDataSource(files[0], new HashMap<String, String>());
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The reciter");
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1961");
				assertTrue(name, screen.choose(0, 6));
				// The dialog's fields are waited for rather than read at once, because they appear
				// only after further looper work.
				screen.pumpUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
				Dialog info = ShadowDialog.getLatestDialog();
				assertEquals(name, "The reciter", text(null, info, R.id.artist_text));
				assertEquals(name, "1961", text(null, info, R.id.year_text));
				// The description comes from the screen's _track_descriptions array, not from the
				// file's tags.
				assertEquals(name, array(cls, "_track_descriptions")[0], text(null, info, R.id.description_text));

				// choose on row 1 with 12 is expected to start a download, which counts as
				// finished once the cache reports files[1] as cached.
				assertTrue(name, screen.choose(1, 12));
				screen.pumpUntil(() -> screen.cache.isCached(files[1]));
			} catch (AssertionError e) {
				// The failure is rethrown with the screen's name so the failing screen can be
				// identified; finally closes the screen either way before the next one opens.
				throw new AssertionError(name, e);
			} finally {
				screen.close();
			}
		}
	}
}
