/*
 * Tests Playlist's navigation, shuffle, comparison and expansion on lists built in memory with
 * PlaylistExpander. An entry typed as a playlist is fetched from a local JDK HttpServer and
 * replaced by the tracks its M3U names, resolved against that list's URL.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list rules the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist list(String id, int n) {
		String[] files = new String[n];
		String[] types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "http://127.0.0.1/" + i + ".mp3";
			types[i] = "remote";
		}
		return new Playlist.PlaylistExpander(id, "t").expand(files, files, files, types).build();
	}

	@Test
	public void advanceAndPreviousStopAtTheEndsUnlessRepeating() {
		Playlist p = list("a", 3);
		// From the last of three tracks, a manual advance without repeat stays at 2; with
		// ALL_TRACKS it wraps to 0, and previous wraps back to 2.
		p.setCurrentIndex(2);
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.isCurrentIndex(2));
	}

	@Test
	public void shuffledOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {
		Playlist p = list("a", 10);
		Playlist unshuffled = list("a", 10);
		// Shuffling with track 4 current keeps it current and puts it first in the order, so
		// previous stays on 4.
		p.setCurrentIndex(4);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		assertFalse(p.hasSameOrder(unshuffled));
		assertTrue(p.hasSameOrder(p));
		p.previous();
		assertEquals(4, p.getCurrentIndex());
		Set<Integer> seen = new HashSet<Integer>();
		// Ten reads and advances record ten distinct indices, so the shuffled order holds each of
		// the ten tracks once.
		for (int i = 0; i < 10; i++) {
			seen.add(p.getCurrentIndex());
			p.advance(Playlist.AdvanceReason.MANUAL);
		}
		assertEquals(10, seen.size());
	}

	@Test
	public void isSameAsComparesTracksWhileMatchesIsIdentity() {
		Playlist p = list("a", 2);
		assertTrue(p.isSameAs(list("a", 2)));
		assertFalse(p.matches(list("a", 2)));
		assertTrue(p.matches(p));
		assertFalse(p.isSameAs(list("b", 2)));
		assertFalse(p.isSameAs(null));
	}

	@Test
	public void expandableEntryExpandsIntoTheTracksItLists() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dir/list.m3u", exchange -> {
			// The header, the blank line and the # line are skipped; 003.mp3 resolves against
			// /dir/, while /004.mp3 resolves against the server root.
			byte[] body = "#EXTM3U\n003.mp3\n\n# skipped\n/004.mp3\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist p = new Playlist.PlaylistExpander("a", "t").expand(
				new String[] { base + "/001.mp3", base + "/dir/list.m3u" }, new String[] { "one", "list" },
				new String[] { "", "" }, new String[] { "remote", "PlayList" }).build();
			assertEquals(3, p.size());
			assertEquals(base + "/dir/003.mp3", p.getUri(1));
			assertEquals(base + "/004.mp3", p.getUri(2));

			// build returns null when the listed file cannot be fetched; JDK HttpServer answers
			// 404 for a path with no context.
			assertNull(new Playlist.PlaylistExpander("a", "t").expand(new String[] { base + "/missing.m3u" },
				new String[] { "" }, new String[] { "" }, new String[] { "playlist" }).build());
		}
		finally {
			server.stop(0);
		}
		// isExpandable reads the two resource arrays: Audio339931's include an expandable entry,
		// and Audio339964's do not.
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
			R.array.Audio339931_track_types, R.array.Audio339931_track_files));
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
			R.array.Audio339964_track_types, R.array.Audio339964_track_files));
	}
}
