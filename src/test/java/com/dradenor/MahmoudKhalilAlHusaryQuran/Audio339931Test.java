/*
 * Robolectric tests drive the Audio339931 screen through its views, menus and context menus, with
 * real AudioService and AudioCacheService instances behind it. Screen builds both services and
 * registers their binders, so the activity's binds return these instances. It also starts a local
 * HttpServer and installs a JVM-wide ProxySelector that sends every request for port 8765 to that
 * server. Tests act through row, click and choose, then wait with pumpUntil, which starts any
 * service the app asks for and advances the main looper until a condition holds. setUp builds a
 * fresh Screen for each test and tearDown must close it, which stops the server and puts the
 * previous ProxySelector back.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each job of Audio339931, run through the screen as the program joins it. */
@RunWith(RobolectricTestRunner.class)
public class Audio339931Test {
	/**
	 * Package prefix used to build preference file names and broadcast actions, e.g. P +
	 * "AudioActivity" is the preference file the shuffle and repeat test reads.
	 */
	static final String P = "com.dradenor.MahmoudKhalilAlHusaryQuran.";

	/**
	 * A screen opened as the program opens it, with what is around it: AudioService and
	 * AudioCacheService created and bound for real, each service the screen starts run, and the
	 * recitation stand-in's address in the track arrays (127.0.0.1:8765) answered by this test's
	 * server on an ephemeral port of 127.0.0.1. Reusable by the screen-batch tests.
	 */
	static final class Screen {
		/**
		 * Every media source is reported with this length (see setMediaInfoProvider below), so a
		 * seek to 30000 lands halfway and TimeFormatter shows it as "0:30".
		 */
		static final int DURATION = 60000;
		final Application app = RuntimeEnvironment.getApplication();
		/** What the server answers, by path; any other .mp3 path gets a small audio body. */
		final Map<String, String> pages = new HashMap<>();
		/** While set, the server holds back its answer to heldPath. */
		volatile CountDownLatch gate;
		/**
		 * Request paths start with "/", so the initial "" matches nothing and no answer is held
		 * until a test sets both heldPath and gate; volatile because server threads read it.
		 */
		volatile String heldPath = "";
		final HttpServer server;
		/**
		 * Captured before the constructor replaces the JVM-wide selector, so close can restore it;
		 * otherwise later tests would still route port 8765 to a stopped server.
		 */
		final ProxySelector oldProxies = ProxySelector.getDefault();
		/**
		 * Keyed by service class name; pumpUntil adds services the app starts, and close destroys
		 * every entry.
		 */
		final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
		final AudioCacheService cache;
		final AudioService audio;
		ActivityController<? extends Activity> controller;
		Activity activity;

		Screen(Class<? extends Activity> screen) throws IOException {
			// Two playlist lines; with the other rows the list test expects five rows, "003.mp3"
			// at position 2, and six after a third line is added.
			pages.put("/playlist.m3u", "003.mp3\n004.mp3\n");
			// StreamInfoTask.parse strips the tags and splits the line into 3, 1, 7, 100, 5 and
			// bitrate 128 plus the title "Live song", which the live-stream info test checks.
			pages.put("/7.html", "<html><body>3,1,7,100,5,128,Live song</body></html>");
			// Port 0 asks for a free ephemeral port; backlog 0 takes the system default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// A pool is needed because the default executor answers on the single dispatcher
			// thread, so a held answer would block every other request.
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/", this::serve);
			server.start();
			final SocketAddress address = server.getAddress();
			ProxySelector.setDefault(new ProxySelector() {
				public List<Proxy> select(URI uri) {
					return uri.getPort() == 8765 ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, address))
						: Collections.singletonList(Proxy.NO_PROXY);
				}

				public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				}
			});
			// Duration 60000 ms and a 10 ms preparation delay for every data source, so prepared
			// tracks report a known length.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));

			// Created before the activity so its binder can be registered for the explicit
			// AudioCacheService intent; a bind to that intent then returns this same instance.
			ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
			services.put(AudioCacheService.class.getName(), cacheController);
			cache = cacheController.get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
			// Registered by component name, so binds that do not match the cache intent reach this
			// AudioService instance.
			ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
			services.put(AudioService.class.getName(), audioController);
			audio = audioController.get();
			// every other bind (the screens' START and play intents) reaches AudioService
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(null));

			// setup runs create, start, resume and makes the activity visible; the wait returns
			// once the list shows at least one row, or fails after 10 s.
			controller = Robolectric.buildActivity(screen).setup();
			activity = controller.get();
			pumpUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
		}

		/** Leaves the open screen as back does and opens screen as its navigation entry does. */
		void open(Class<? extends Activity> screen) {
			// The old screen is paused, stopped and destroyed before the new one is built; the
			// services stay alive because they belong to the map, not to the activity.
			controller.pause().stop().destroy();
			controller = Robolectric.buildActivity(screen).setup();
			activity = controller.get();
			pumpUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
		}

		private void serve(HttpExchange exchange) throws IOException {
			String path = exchange.getRequestURI().getPath();
			// containsKey decides first, so a path mapped to null gets a 404 even when it ends in
			// .mp3; tests use this to make a track unfetchable.
			String page = pages.containsKey(path) ? pages.get(path) : path.endsWith(".mp3") ? "ID3 audio" : null;
			try (OutputStream out = exchange.getResponseBody()) {
				if (page == null) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				byte[] body = page.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
				// The volatile gate is read once; a matching request waits until countDown or 10
				// s, whichever comes first.
				CountDownLatch held = gate;
				if (held != null && path.equals(heldPath)) {
					held.await(10, TimeUnit.SECONDS);
				}
				// The length is known up front, so the response is sent with a fixed
				// Content-Length.
				exchange.sendResponseHeaders(200, body.length);
				out.write(body);
			} catch (InterruptedException | IOException e) {
				// the client hung up
			}
		}

		void close() {
			// Releases any held request first, so its handler thread returns instead of waiting
			// out its 10 s.
			if (gate != null) {
				gate.countDown();
			}
			controller.pause().stop().destroy();
			// Destroys every service, including those pumpUntil started during the test.
			for (ServiceController<? extends Service> service : services.values()) {
				service.destroy();
			}
			server.stop(0);
			ProxySelector.setDefault(oldProxies);
		}

		/** Runs the services the app starts and the main looper until done holds (10 s at most). */
		@SuppressWarnings("unchecked")
		void pumpUntil(BooleanSupplier done) {
			// The deadline is 10 s from the call; the assertion fails the test with "timed out"
			// once it passes.
			long end = System.currentTimeMillis() + 10000;
			while (!done.getAsBoolean()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Intent started;
				// Drains every queued start before idling, so several starts in one round are all
				// delivered.
				while ((started = shadowOf(app).getNextStartedService()) != null) {
					String name = started.getComponent().getClassName();
					// Robolectric lists bind intents as started too: the cache's (no action) and START
					if (started.getAction() == null ? name.equals(AudioCacheService.class.getName())
							: started.getAction().endsWith("audio.action.START")) {
						// These intents are binds to services that already exist and are bound, so
						// they are not started again.
						continue;
					}
					try {
						// The first start of a class builds and creates the service with that
						// intent; later starts reuse its controller.
						if (!services.containsKey(name)) {
							services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create());
						}
					} catch (ClassNotFoundException e) {
						throw new AssertionError(e);
					}
					// Each start is delivered with flags 0 and start id 1.
					services.get(name).withIntent(started).startCommand(0, 1);
				}
				// Advances the looper in 10 ms steps between checks of done.
				idle(10);
			}
		}

		void idle(int ms) {
			// idleFor moves the looper clock forward and runs every task due by then, so delayed
			// posts fire; the real 2 ms sleep gives server and background threads time to
			// progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		RecyclerView list() {
			return (RecyclerView) activity.findViewById(R.id.recycler);
		}

		PlaylistAdapter adapter() {
			return (PlaylistAdapter) list().getAdapter();
		}

		/** The row view of position, laid out as on a screen. */
		View row(int position) {
			// Measured and laid out at exactly 480 by 4000 px so the RecyclerView binds rows;
			// findViewByPosition returns only views that are laid out.
			RecyclerView list = list();
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
			return list.getLayoutManager().findViewByPosition(position);
		}

		String rowText(int position, int id) {
			return ((TextView) row(position).findViewById(id)).getText().toString();
		}

		void click(int id) {
			// Idles 50 ms after the click so handlers and short delayed posts have run.
			activity.findViewById(id).performClick();
			idle(50);
		}

		/** Long-presses the row and chooses the context-menu entry of group; false if it has none. */
		boolean choose(int position, int group) {
			// The long press opens the context menu as a dialog, which ShadowDialog reports as the
			// latest one.
			row(position).performLongClick();
			Dialog menu = ShadowDialog.getLatestDialog();
			ListView items = ((AlertDialog) menu).getListView();
			for (int i = 0; i < items.getCount(); i++) {
				// Matches on group id, not item id; the first matching entry is clicked.
				if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
					items.performItemClick(null, i, i);
					idle(50);
					return true;
				}
			}
			// Closes the menu when no entry matches, so the screen is not left with it open.
			menu.dismiss();
			return false;
		}
	}

	private Screen screen;

	@Before
	public void setUp() throws IOException {
		// Each test gets its own server, services, proxy selector and activity.
		screen = new Screen(Audio339931.class);
	}

	@After
	public void tearDown() {
		screen.close();
	}

	/**
	 * The URIs of rows 0 and 1, as the tests compare them with audio.getCurrentItem().uri.
	 */
	private static final String TRACK_0 = "http://127.0.0.1:8765/001.mp3";
	private static final String TRACK_1 = "http://127.0.0.1:8765/002.mp3";
	/** The first row the MediaStore stand-in of Robolectric inserts. */
	private static final Uri SOUND = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");

	/**
	 * Returns only once AudioService reports playing, or fails after 10 s.
	 */
	private void play(int position) {
		screen.row(position).performClick();
		screen.pumpUntil(() -> screen.audio.isPlaying());
	}

	private boolean visible(int id) {
		return screen.activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Dialog trackInfo(int position) {
		assertTrue(screen.choose(position, 6));
		// The info dialog is an appcompat AlertDialog, unlike the framework AlertDialog of the
		// context menu, so this wait ends only when the info dialog has opened.
		screen.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheTracksAndRefreshesTheExpandedPlaylist() {
		// Five rows, two of which come from the playlist page.
		assertEquals(5, screen.adapter().getItemCount());
		assertEquals("Recitation 1, part 1", screen.rowText(0, R.id.row_title));
		assertEquals("Recitation 1, first part", screen.rowText(0, R.id.row_description));
		assertEquals("003.mp3", screen.rowText(2, R.id.row_title));
		assertEquals("Live recitation", screen.rowText(4, R.id.row_title));

		// A third playlist line gives six rows, and "005.mp3" takes position 4.
		screen.pages.put("/playlist.m3u", "003.mp3\n004.mp3\n005.mp3\n");
		shadowOf(screen.activity).clickMenuItem(R.id.refresh);
		screen.pumpUntil(() -> screen.adapter().getItemCount() == 6);
		assertEquals("005.mp3", screen.rowText(4, R.id.row_title));
	}

	@Test
	public void tapOnARowPlaysItsTrack() {
		play(1);
		assertEquals(TRACK_1, screen.audio.getCurrentItem().uri);
		assertTrue(visible(R.id.pause));
		assertEquals("Playing", screen.rowText(1, R.id.row_status));
	}

	@Test
	public void pauseStopsPlaybackAndBlinksTheTime() {
		play(0);
		screen.click(R.id.pause);
		screen.pumpUntil(() -> screen.audio.isPaused());
		assertTrue(visible(R.id.play));
		// The time label blinks while paused, so after 500 ms of looper time its visibility must
		// be the opposite of the sample.
		boolean shown = visible(R.id.time_current);
		screen.idle(500);
		assertEquals(!shown, visible(R.id.time_current));
		screen.click(R.id.play);
		screen.pumpUntil(() -> screen.audio.isPlaying());
	}

	@Test
	public void stopFromTheRowOrTheMenuStopsPlayback() {
		play(0);
		assertTrue(screen.choose(0, 17));
		screen.pumpUntil(() -> screen.audio.isStopped());
		play(0);
		shadowOf(screen.activity).clickMenuItem(R.id.stop);
		screen.pumpUntil(() -> screen.audio.isStopped());
		// TimeFormatter.format(0) gives "0:00".
		assertEquals("0:00", ((TextView) screen.activity.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		play(0);
		screen.click(R.id.next);
		screen.pumpUntil(() -> TRACK_1.equals(screen.audio.getCurrentItem().uri));
		screen.click(R.id.prev);
		screen.pumpUntil(() -> TRACK_0.equals(screen.audio.getCurrentItem().uri));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		play(0);
		SeekBar bar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
		// fromUser true makes the listener seek; 30000 ms is 30 s and 0 min, so the label reads
		// "0:30".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		screen.idle(10);
		assertTrue(screen.audio.getPosition() >= 30000);
		assertEquals("0:30", ((TextView) screen.activity.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		screen.click(R.id.indicator_shuffle);
		screen.click(R.id.indicator_repeat);
		SharedPreferences prefs = screen.app.getSharedPreferences(P + "AudioActivity", 0);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", ""));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio.getRepeatMode());

		shadowOf(screen.activity).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen.activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", ""));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio.getRepeatMode());
	}

	@Test
	public void shareSendsTheTrackFromMenuAndRow() {
		play(0);
		shadowOf(screen.activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Recitation 1, part 1"));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(TRACK_0));

		assertTrue(screen.choose(1, 4));
		sent = shadowOf(screen.activity).getNextStartedActivity();
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Recitation 1, part 2 " + TRACK_1));
	}

	@Test
	public void trackInfoOfAFileShowsItsTags() {
		// Metadata is keyed by the TRACK_0 URL with empty headers, so a retriever set to that URL
		// without headers reports the artist.
		DataSource source = DataSource.toDataSource(TRACK_0, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The reciter");
		Dialog info = trackInfo(0);
		assertEquals("Recitation 1, part 1", text(info, R.id.title_text));
		assertEquals("The reciter", text(info, R.id.artist_text));
		assertEquals("Recitation 1, first part", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheServerStatus() {
		Dialog info = trackInfo(4);
		assertTrue(text(info, R.id.title_text).endsWith("Live song"));
		// 128 is the bitrate field of the status page.
		assertTrue(text(info, R.id.shoutcast_text).contains("128"));
	}

	private void writeSettings(int mode) {
		// Sets the WRITE_SETTINGS app-op for this uid and package; MODE_ERRORED denies it,
		// MODE_ALLOWED grants it.
		shadowOf((AppOpsManager) screen.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
			AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.app.getPackageName(), mode);
	}

	@Test
	public void setAsRingtoneAsksForPermissionsAndSetsTheSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Bytes the app writes to the SOUND row land in this stream, so the copied body can be
		// compared.
		shadowOf(screen.app.getContentResolver()).registerOutputStream(SOUND, written);

		assertTrue(screen.choose(0, 1));
		// button1 is the positive button of the dialog that opens next.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		screen.idle(10);
		Intent settings = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The grant is set before the result is delivered, so the screen sees write settings
		// allowed and moves on to ask for storage.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[] {PackageManager.PERMISSION_GRANTED});

		// Waits until the default ringtone is SOUND; the written bytes must equal the server's
		// .mp3 body "ID3 audio".
		screen.pumpUntil(() -> SOUND.equals(RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_RINGTONE)));
		assertEquals("ID3 audio", written.toString("UTF-8"));
	}

	/** Grants what setting a sound needs, and gives the stream the MediaStore copy is written to. */
	private ByteArrayOutputStream allowSounds() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		shadowOf(screen.app.getContentResolver()).registerOutputStream(SOUND, written);
		return written;
	}

	@Test
	public void soundIsCopiedFromTheCachedFile() throws Exception {
		ByteArrayOutputStream written = allowSounds();
		assertTrue(screen.choose(0, 12));
		screen.pumpUntil(() -> screen.cache.isCached(TRACK_0));
		// From here the track's URL answers 404, so the sound can only come from the cached file.
		screen.pages.put("/001.mp3", null);
		assertTrue(screen.choose(0, 3));
		screen.pumpUntil(() -> SOUND.equals(RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_ALARM)));
		assertEquals("ID3 audio", written.toString("UTF-8"));
	}

	@Test
	public void failedRingtoneCopyIsReported() {
		allowSounds();
		// The track answers 404 and is not cached, so setting the sound fails with a toast and the
		// notification sound stays unset.
		screen.pages.put("/002.mp3", null);
		assertTrue(screen.choose(1, 2));
		screen.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to set"));
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void liveStreamRowOffersNoDownload() {
		assertTrue(!screen.choose(4, 12));
		assertTrue(screen.choose(0, 12));
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCache() {
		assertTrue(screen.choose(0, 12));
		screen.pumpUntil(() -> screen.cache.isCached(TRACK_0));
		assertEquals("Downloaded", screen.rowText(0, R.id.row_status));
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() {
		assertTrue(screen.choose(1, 11));
		screen.pumpUntil(() -> screen.audio.isPlaying());
		assertTrue(screen.cache.isCached(TRACK_1));
		assertEquals(TRACK_1, screen.audio.getCurrentItem().uri);
		assertTrue(!screen.audio.isStreaming());
	}

	@Test
	public void cancelStopsARunningDownload() {
		// Holds the answer for this track, so its download stays DOWNLOADING until it is
		// cancelled; close releases the gate.
		screen.heldPath = "/002.mp3";
		screen.gate = new CountDownLatch(1);
		assertTrue(screen.choose(1, 12));
		screen.pumpUntil(() -> screen.cache.getItemState(TRACK_1) == CacheItem.CacheState.DOWNLOADING);
		assertTrue(screen.choose(1, 13));
		screen.pumpUntil(() -> screen.cache.getItemState(TRACK_1) == CacheItem.CacheState.CANCELLED);
		assertEquals("Download cancelled", screen.rowText(1, R.id.row_status));
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		assertTrue(screen.choose(0, 12));
		screen.pumpUntil(() -> screen.cache.isCached(TRACK_0));
		// The path is taken before the delete, while the item is still cached.
		File file = new File(screen.cache.getItemPath(TRACK_0));
		assertTrue(screen.choose(0, 19));
		screen.pumpUntil(() -> !screen.cache.isCached(TRACK_0));
		assertTrue(!file.exists());
	}

	@Test
	public void rewindPlaysFromTheStartAndResetsTheSavedPosition() {
		play(0);
		screen.audio.seekTo(30000);
		// A saved position is set alongside the seek, so the test can check that it goes back to
		// 0.
		screen.cache.setItemProgress(TRACK_0, 30000);
		assertTrue(screen.choose(0, 18));
		assertTrue(screen.audio.getPosition() < 1000);
		assertEquals(0, screen.cache.getItem(TRACK_0).progress);
	}

	@Test
	public void aPausedOrLeftTrackPlaysOnFromItsSavedPosition() {
		play(0);
		screen.audio.seekTo(30000);
		screen.click(R.id.pause);
		screen.pumpUntil(() -> screen.audio.isPaused());
		assertTrue(screen.cache.getItem(TRACK_0).progress >= 30000);
		assertTrue(screen.rowText(0, R.id.row_status).contains("0:30"));

		play(1);
		screen.row(0).performClick();
		screen.pumpUntil(() -> screen.audio.getState() == AudioService.PlaybackState.Playing
			&& TRACK_0.equals(screen.audio.getCurrentItem().uri));
		assertTrue(screen.audio.getPosition() >= 30000);
	}

	@Test
	public void leavingAScreenWhoseListNeverPlayedKeepsItStopped() {
		play(0);
		screen.open(Audio339965.class);
		screen.open(Audio339931.class);
		// The other screen never played, so its saved player state stays "Stopped".
		assertEquals("Stopped", screen.app.getSharedPreferences("Audio339965", 0).getString("playerState", ""));
	}

	@Test
	public void aKeptShuffleModeOrdersTheListWhenTheScreenComesBack() {
		StringBuilder page = new StringBuilder();
		// Thirty lines "010.mp3" to "039.mp3"; with the three rows that are not from the playlist
		// the list has 33.
		for (int i = 10; i < 40; i++) {
			page.append("0").append(i).append(".mp3\n");
		}
		screen.pages.put("/playlist.m3u", page.toString());
		shadowOf(screen.activity).clickMenuItem(R.id.refresh);
		screen.pumpUntil(() -> screen.adapter().getItemCount() == 33);
		shadowOf(screen.activity).clickMenuItem(R.id.shuffle_mode_on);
		screen.open(Audio339965.class);
		screen.open(Audio339931.class);

		play(0);
		List<String> played = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// before is taken inside each loop pass, and the wait compares by identity until the
			// current item changes.
			AudioItem before = screen.audio.getCurrentItem();
			screen.click(R.id.next);
			screen.pumpUntil(() -> screen.audio.getCurrentItem() != before);
			played.add(screen.audio.getCurrentItem().uri);
		}
		// In list order, next from row 0 would give TRACK_1, then 010 and 011; the played order
		// must differ from that.
		assertNotEquals(Arrays.asList(TRACK_1, "http://127.0.0.1:8765/010.mp3", "http://127.0.0.1:8765/011.mp3"), played);
	}

	@Test
	public void rowsOfTheArrivingListAreSyncedWithTheCache() {
		assertTrue(screen.choose(0, 12));
		screen.pumpUntil(() -> screen.cache.isCached(TRACK_0));
		// The file is removed without telling the cache, so only the list sync on reopening can
		// notice it.
		assertTrue(new File(screen.cache.getItemPath(TRACK_0)).delete());
		screen.open(Audio339931.class);
		screen.pumpUntil(() -> !screen.cache.isCached(TRACK_0) && !"Downloaded".equals(screen.rowText(0, R.id.row_status)));
	}

	@Test
	public void aDownloadLeftQueuedIsRestartedWhenTheScreenStartsAgain() {
		// Waits until the cache's LOADED broadcast has been sent before changing an item's state.
		screen.pumpUntil(() -> shadowOf(screen.app).getBroadcastIntents().stream()
			.anyMatch(i -> (P + "AudioCache.broadcast.LOADED").equals(i.getAction())));
		screen.cache.setItemState(TRACK_0, CacheItem.CacheState.QUEUED);
		// Stops and restarts the same activity without destroying it, so only the start path runs
		// again.
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen.activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(screen.activity);
		screen.pumpUntil(() -> screen.cache.isCached(TRACK_0));
		assertEquals("Downloaded", screen.rowText(0, R.id.row_status));
	}

	@Test
	public void leavingBeforeThePlayerConnectsReleasesTheBinding() {
		// Counts connections before a second activity is created, started, stopped and destroyed
		// without idling, so its bind is released before it connects; the count must come back to
		// the same number.
		int bound = shadowOf(screen.app).getBoundServiceConnections().size();
		Robolectric.buildActivity(Audio339931.class).create().start().stop().destroy();
		screen.idle(10);
		assertEquals(bound, shadowOf(screen.app).getBoundServiceConnections().size());
	}
}
