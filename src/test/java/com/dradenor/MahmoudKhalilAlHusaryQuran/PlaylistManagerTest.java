/*
 * Tests the playlist manager service by calling its intent handler directly with LOAD, EXPAND and
 * CANCEL intents, then reading the broadcasts Robolectric records on the application and the
 * status and playlist the manager exposes through static accessors. Every intent names the same
 * JSON file, so the playlist that EXPAND saves is the one a later LOAD reads or refuses. Tests
 * choose the manager's path by installing a playlist with setPlaylist, or clearing it, before each
 * action.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives Audio339964's playlist manager as its screen does: intents in, broadcasts and status out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String P = "com.dradenor.MahmoudKhalilAlHusaryQuran.";
	/**
	 * Extra keys read as P plus PlaylistManager.extra. plus a name, e.g. the file name goes under
	 * ...PlaylistManager.extra.FILENAME, while actions use a different middle part,
	 * Audio339964.PlaylistManager.action.
	 */
	private static final String EXTRA = P + "PlaylistManager.extra.";

	private Application app;
	private Audio339964_PlaylistManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// setupService creates the service and runs onCreate, so onHandleIntent can then be called
		// on this instance from the test thread.
		manager = Robolectric.setupService(Audio339964_PlaylistManager.class);
	}

	/** What the IntentService worker runs for a started intent. */
	private void handle(String action, long maxAge) {
		// maxAge is the allowed age of the saved file in milliseconds: a day accepts the file just
		// written, while 1 ms yields STALE. SAVE_AFTER_EXPANDING is why EXPAND also broadcasts
		// PLAYLIST_SAVED.
		manager.onHandleIntent(intent(action)
			.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio339964_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio339964_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio339964_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio339964_track_types)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private Intent intent(String action) {
		return new Intent(P + "Audio339964.PlaylistManager.action." + action, null, app, Audio339964_PlaylistManager.class)
			.putExtra(EXTRA + "FILENAME", "Audio339964_playlist.json");
	}

	/** The last n broadcasts, each as "ACTION" or "ACTION STATUS". */
	private String lastBroadcasts(int n) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		StringBuilder s = new StringBuilder();
		for (Intent i : sent.subList(sent.size() - n, sent.size())) {
			String action = i.getAction();
			// Keeps the text after the last dot, so an action ending in .PLAYLIST_LOADED reads
			// PLAYLIST_LOADED; an n larger than the recorded count makes subList throw.
			s.append(s.length() > 0 ? ", " : "").append(action.substring(action.lastIndexOf('.') + 1));
			if (i.hasExtra(EXTRA + "STATUS")) {
				s.append(' ').append(i.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return s.toString();
	}

	private void setSkeleton() {
		// Only id and source are set; the EXPAND that follows fills in the tracks from the arrays
		// handle passes.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.id = "Audio339964/playlist_817945_548182_339964";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		Audio339964_PlaylistManager.setPlaylist(builder.build());
	}

	@Test
	public void loadExpandSaveAndReload() throws Exception {
		handle("LOAD", 86400000L);
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcasts(1));

		setSkeleton();
		handle("EXPAND", 0);
		assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", lastBroadcasts(2));
		assertEquals(PlaylistStatus.SAVED, Audio339964_PlaylistManager.getStatus(app));
		Playlist expanded = Audio339964_PlaylistManager.getPlaylist();
		assertEquals(2, expanded.size());

		// Clearing the in-memory playlist makes the next LOAD read the file just saved, and
		// isSameAs then compares tracks, since the reloaded object is a different instance.
		Audio339964_PlaylistManager.setPlaylist(null);
		handle("LOAD", 86400000L);
		assertEquals("PLAYLIST_LOADED", lastBroadcasts(1));
		assertEquals(PlaylistStatus.FRESH, Audio339964_PlaylistManager.getStatus(app));
		Playlist loaded = Audio339964_PlaylistManager.getPlaylist();
		assertEquals(true, loaded.isSameAs(expanded));
		assertEquals("http://127.0.0.1:8765/002.mp3", loaded.getUri(1));

		// The 5 ms sleep makes the file older than the 1 ms max age passed next.
		Thread.sleep(5);
		handle("LOAD", 1);
		assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcasts(1));
	}

	@Test
	public void cancelStopsLoadingAndExpanding() {
		setSkeleton();
		handle("EXPAND", 0);
		// CANCEL arrives through onStartCommand, as the system would deliver it, and the LOAD and
		// EXPAND handled after it both end cancelled.
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		handle("LOAD", 86400000L);
		assertEquals("ERROR CANCELLED_LOADING", lastBroadcasts(1));
		int sent = shadowOf(app).getBroadcastIntents().size();
		handle("EXPAND", 0);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio339964_PlaylistManager.getStatus(app));
		// The cancel is reported once.
		assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
		assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcasts(1));
	}
}
