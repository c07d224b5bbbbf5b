package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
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
 * The screens written for issue 13 (Audio339968 to Audio340008). The launcher's navigation entry sends an
 * Intent naming the screen, and the screen is opened with that component, as the navigation opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingScreens1Test {
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio339968.class, Audio339971.class,
		Audio339972.class, Audio339975.class, Audio339990.class, Audio339998.class, Audio340000.class,
		Audio340003.class, Audio340008.class);

	private final Application app = RuntimeEnvironment.getApplication();

	private String[] array(Class<?> screen, String name) {
		return app.getResources().getStringArray(
			app.getResources().getIdentifier(screen.getSimpleName() + name, "array", app.getPackageName()));
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	@Test
	public void eachOpensFromItsEntryListsPlaysAndShowsTrackInfo() throws Exception {
		Html96155 launcher = Robolectric.buildActivity(Html96155.class).setup().get();
		List<String> entries = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
		for (Class<? extends Activity> cls : SCREENS) {
			launcher.onOptionsItemSelected(((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu()
				.findItem(AndromoActivity.NAVIGATION_ITEM_ID + entries.indexOf(cls.getName())));
			Intent sent = shadowOf(launcher).getNextStartedActivity();
			assertEquals(cls.getName(), sent.getComponent().getClassName());

			final String[] titles = array(cls, "_track_titles");
			String[] files = array(cls, "_track_files");
			final Audio339931Test.Screen screen = new Audio339931Test.Screen(cls);
			try {
				assertEquals(files.length, screen.adapter().getItemCount());
				assertEquals(titles[0], screen.rowText(0, R.id.row_title));

				screen.row(0).performClick();
				screen.pumpUntil(() -> screen.audio.isPlaying());
				assertEquals(files[0], screen.audio.getCurrentItem().uri);

				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(files[0], new HashMap<String, String>()),
					MediaMetadataRetriever.METADATA_KEY_ARTIST, "The reciter");
				assertTrue(screen.choose(0, 6));
				screen.pumpUntil(() -> titles[0].equals(text(ShadowDialog.getLatestDialog(), R.id.title_text)));
				assertEquals(cls.getSimpleName(), "The reciter", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
			} finally {
				screen.close();
			}
		}
	}

	@Test
	public void infoWithNoPendingTrackSaysItCouldNotBeGot() throws Exception {
		Audio339931Test.Screen screen = new Audio339931Test.Screen(Audio339990.class);
		try {
			screen.activity.showDialog(3);
			screen.idle(50);
			assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(screen.activity).getDialogById(3));
		} finally {
			screen.close();
		}
	}
}
