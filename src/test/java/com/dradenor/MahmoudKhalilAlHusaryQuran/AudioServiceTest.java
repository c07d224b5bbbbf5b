/*
 * Tests the playback service under Robolectric with the shadow media player, which reports every
 * track as 1000 ms long and ready 10 ms after preparing. setUp binds the player the way a screen
 * does, with the cache service pre-registered for binding, and collects state, position, title,
 * track and error broadcasts. Each command goes through send: startService records the intent,
 * which is then taken back from the shadow application and delivered to the service, and the main
 * looper is advanced 20 ms. Time moves only through idle, so positions and track ends come out
 * exact.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives AudioService as a screen does: bind, setPlaylist, then command intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.dradenor.MahmoudKhalilAlHusaryQuran.";
	/**
	 * Track length in ms that every shadow player reports.
	 */
	private static final int DURATION = 1000;
	/**
	 * Delay in ms before a shadow player finishes preparing.
	 */
	private static final int PREPARE = 10;

	/**
	 * Each data source a shadow player is given, in order; its size shows whether a play opened a
	 * track again.
	 */
	private final List<DataSource> opened = new ArrayList<>();
	private final List<Intent> received = new ArrayList<>();
	private Application app;
	private AudioCacheService cacheService;
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		// Called for every data source set on a shadow player, so every track opens with the fixed
		// length and delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			opened.add(source);
			return new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE);
		});
		app = RuntimeEnvironment.getApplication();
		// the cache service the player binds to, and the player bound as a screen binds it
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// Lets a bind intent for the cache service connect to this instance rather than to a new
		// one.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent(app, AudioCacheService.class),
			new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
		controller = Robolectric.buildService(AudioService.class).create();
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName(app, AudioService.class), controller.get().onBind(bind));
		// Bound through the application, so the connection arrives via the main looper and fills
		// service.
		app.bindService(bind, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		for (String a : new String[] {"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Runs queued callbacks, among them onServiceConnected, so service is set before any test.
		idle(0);
		// the two binds above are recorded as started services; commands are taken from here on
		shadowOf(app).clearStartedServices();
	}

	private static Playlist list(int n) {
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			// The port is never contacted: the shadow player does not fetch, it only looks the
			// source up in the provider.
			items.add(new AudioItem("http://127.0.0.1:8765/" + i + ".mp3", "Track " + i, "",
				AudioItem.TrackType.REMOTE));
		}
		return new Playlist(items);
	}

	private void idle(int ms) {
		// Advances the main looper's clock by ms, running every task that falls due in that span,
		// such as prepare completion and end of track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Sends a command as the screens do and delivers the started intent to the service. */
	private void send(String action, Integer trackIndex) {
		Intent intent = new Intent(action, null, app, service.getClass());
		if (trackIndex != null) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		app.startService(intent);
		// Robolectric does not deliver started intents by itself; handing the recorded one to the
		// controller calls onStartCommand on the bound instance.
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		// 20 ms covers the 10 ms preparation, so after send a play has reached Playing.
		idle(PREPARE * 2);
	}

	private void play(Playlist playlist, int index) {
		service.setPlaylist(playlist);
		// Reset before each play, so the row played is given only by the TRACK_INDEX extra.
		service.trackIndex = 0;
		send(service.getPlayAction(), index);
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent i : received) {
			if ((P + "broadcast.STATE_CHANGED").equals(i.getAction())) {
				states.add(i.getStringExtra(P + "extra.STATE"));
			}
		}
		return states;
	}

	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent i : received) {
			if ((P + "broadcast." + broadcast).equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	@Test
	public void playSendsPreparingPlayingAndTitleFromNetwork() {
		Playlist playlist = list(2);
		play(playlist, 1);

		// One Preparing then one Playing, with the title taken from the playlist row.
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertNotNull(last("TRACK_CHANGED"));
		// A REMOTE row with no cached copy is opened from its uri and counts as streaming.
		assertEquals(DataSource.toDataSource(playlist.getUri(1)), opened.get(0));
		assertTrue(service.isStreaming());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(DURATION, service.getDuration());
	}

	@Test
	public void pauseThenPlayResumesAtSamePosition() {
		Playlist playlist = list(2);
		play(playlist, 0);
		idle(300);
		send(service.getPauseAction(), null);
		int position = service.getPosition();
		idle(300);
		// A paused track does not advance while time passes.
		assertEquals(position, service.getPosition());
		play(playlist, 0);

		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
		// Play on the paused row resumes it: the position grows only by the 20 ms that send idles,
		// and no second source is opened.
		assertEquals(position + PREPARE * 2, service.getPosition());
		assertEquals(1, opened.size());
	}

	@Test
	public void stopReleasesTheTrack() {
		play(list(2), 0);
		send(service.getStopAction(), null);

		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
		assertFalse(service.hasTrack());
		// After stop the player holds no track and reports position -1.
		assertEquals(-1, service.getPosition());
	}

	/** Plays start, lets it end, and gives the row playing then (-1 when stopped). */
	private int afterTrackEnd(Playlist playlist, Playlist.RepeatMode mode, int start) {
		service.setPlaylist(playlist);
		service.setRepeatMode(mode);
		// Stopping first discards whatever an earlier call left playing, so each call starts
		// fresh.
		send(service.getStopAction(), null);
		play(playlist, start);
		// The track is already 20 ms in after play, so 1010 ms reach past its end and through the
		// 10 ms preparation of what plays next, e.g. row 1 after row 0 with OFF.
		idle(DURATION + PREPARE);
		return service.isPlaying() ? playlist.getCurrentIndex() : -1;
	}

	@Test
	public void endOfTrackFollowsRepeatMode() {
		Playlist playlist = list(2);
		// OFF moves from row 0 to row 1 but stops after the last row; ONE_TRACK replays row 1;
		// ALL_TRACKS wraps from row 1 to row 0.
		assertEquals(1, afterTrackEnd(playlist, Playlist.RepeatMode.OFF, 0));
		assertEquals(-1, afterTrackEnd(playlist, Playlist.RepeatMode.OFF, 1));
		assertEquals(1, afterTrackEnd(playlist, Playlist.RepeatMode.ONE_TRACK, 1));
		assertEquals(0, afterTrackEnd(playlist, Playlist.RepeatMode.ALL_TRACKS, 1));
	}

	@Test
	public void endOfTrackFollowsShuffleOrder() {
		Playlist playlist = list(5);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<Integer> sequential = Arrays.asList(0, 1, 2, 3, 4);
		List<Integer> expected;
		// Reshuffle until the order differs from 0 to 4, so the test can tell shuffled play from
		// sequential play.
		do {
			playlist.setCurrentIndex(0);
			playlist.shuffle();
			expected = new ArrayList<>();
			// Manual advance from row 0 gives the order the service must follow when tracks end on
			// their own.
			for (playlist.setCurrentIndex(0); expected.size() < 5; playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				expected.add(playlist.getCurrentIndex());
			}
		} while (expected.equals(sequential));

		play(playlist, 0);
		List<Integer> played = new ArrayList<>();
		// The cap of six would catch a wrap; the result must hold exactly the five shuffled rows,
		// so play stops after the fifth.
		while (service.isPlaying() && played.size() < 6) {
			played.add(playlist.getCurrentIndex());
			idle(DURATION + PREPARE);
		}
		assertEquals(expected, played);
		assertNotEquals(sequential, played);
	}

	@Test
	public void trackThatFailsToPrepareSendsError() {
		Playlist playlist = list(1);
		// Setting this source on a shadow player throws, as an unreachable file would.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException("unreachable"));
		play(playlist, 0);

		// The error message names the failing uri, and the service ends stopped.
		assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(playlist.getUri(0)));
		assertTrue(service.isStopped());
	}

	@Test
	public void cachedCopyIsPlayedAndDownloadWithAutoplayStartsIt() throws IOException {
		Playlist playlist = list(2);
		service.setPlaylist(playlist);
		File file = File.createTempFile("track", ".mp3");
		cacheService.setItemSaved(playlist.getUri(1), true);
		cacheService.setItemPath(playlist.getUri(1), file.getPath());
		// download-and-play of a file already in the cache: ALREADY_IN_CACHE with AUTOPLAY
		cacheService.downloadFile(playlist.getUri(1), false, true);
		idle(PREPARE * 2);

		assertEquals(DataSource.toDataSource(file.getPath()), opened.get(0));
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());

		// a later play of that row takes the cached copy too
		play(playlist, 0);
		send(service.getNextAction(), null);
		assertEquals(DataSource.toDataSource(file.getPath()), opened.get(2));
		assertFalse(service.isStreaming());
	}
}
