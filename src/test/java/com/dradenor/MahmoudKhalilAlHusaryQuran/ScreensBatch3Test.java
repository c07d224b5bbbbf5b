package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens of issue 11 (Audio340013 to Audio340048), each opened from its navigation entry and
 * run as the program joins it: its list, playback through AudioService, track info and a download.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensBatch3Test {
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio340013.class, Audio340015.class,
		Audio340016.class, Audio340019.class, Audio340024.class, Audio340029.class, Audio340030.class,
		Audio340031.class, Audio340032.class, Audio340033.class, Audio340035.class, Audio340036.class,
		Audio340037.class, Audio340039.class, Audio340041.class, Audio340048.class);

	private final Application app = RuntimeEnvironment.getApplication();

	private String[] array(Class<?> screen, String name) {
		return app.getResources().getStringArray(
			app.getResources().getIdentifier(screen.getSimpleName() + name, "array", app.getPackageName()));
	}

	private static String text(Activity activity, Dialog dialog, int id) {
		TextView view = (TextView) (dialog == null ? activity.findViewById(id) : dialog.findViewById(id));
		return view == null ? null : view.getText().toString();
	}

	@Test
	public void eachOpensFromItsEntryListsPlaysShowsTrackInfoAndDownloads() throws Exception {
		Html96155 launcher = Robolectric.buildActivity(Html96155.class).setup().get();
		List<String> entries = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
		final List<String> states = new ArrayList<>();
		IntentFilter filter = new IntentFilter(Audio339931Test.P + "broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra(Audio339931Test.P + "extra.STATE"));
			}
		}, filter);
		for (Class<? extends Activity> cls : SCREENS) {
			String name = cls.getSimpleName();
			launcher.onOptionsItemSelected(((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu()
				.findItem(AndromoActivity.NAVIGATION_ITEM_ID + entries.indexOf(cls.getName())));
			assertEquals(cls.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

			final String[] titles = array(cls, "_track_titles");
			final String[] files = array(cls, "_track_files");
			final Audio339931Test.Screen screen = new Audio339931Test.Screen(cls);
			try {
				assertEquals(name, 2, screen.adapter().getItemCount());
				assertEquals(name, titles[1], screen.rowText(1, R.id.row_title));

				states.clear();
				screen.row(0).performClick();
				screen.pumpUntil(() -> screen.audio.isPlaying()
					&& titles[0].equals(text(screen.activity, null, R.id.track_title)));
				assertEquals(name, files[0], screen.audio.getCurrentItem().uri);
				assertEquals(name, Arrays.asList("Preparing", "Playing"), states.subList(0, 2));

				assertTrue(name, screen.choose(0, 6));
				screen.pumpUntil(() -> text(screen.activity, ShadowDialog.getLatestDialog(), R.id.title_text) != null);

				assertTrue(name, screen.choose(1, 12));
				screen.pumpUntil(() -> screen.cache.isCached(files[1]));
			} catch (AssertionError e) {
				throw new AssertionError(name, e);
			} finally {
				screen.close();
			}
		}
	}
}
