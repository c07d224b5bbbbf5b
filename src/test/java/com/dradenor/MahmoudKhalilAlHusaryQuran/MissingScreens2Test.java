package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.util.DataSource;

/** The screens written for issue 14 (Audio340011 to Audio340093), each opened from its navigation entry. */
@RunWith(RobolectricTestRunner.class)
public class MissingScreens2Test {
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio340011.class, Audio340017.class,
		Audio340038.class, Audio340059.class, Audio340060.class, Audio340087.class, Audio340092.class,
		Audio340093.class);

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

				DataSource source = DataSource.toDataSource(files[0], new HashMap<String, String>());
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The reciter");
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1961");
				screen.choose(0, 6);
				screen.pumpUntil(() -> titles[0].equals(text(ShadowDialog.getLatestDialog(), R.id.title_text)));
				Dialog info = ShadowDialog.getLatestDialog();
				assertEquals(cls.getSimpleName(), "The reciter", text(info, R.id.artist_text));
				assertEquals(cls.getSimpleName(), "1961", text(info, R.id.year_text));
				assertEquals(cls.getSimpleName(), array(cls, "_track_descriptions")[0], text(info, R.id.description_text));
			} finally {
				screen.close();
			}
		}
	}
}
