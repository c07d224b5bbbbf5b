/*
 * Exercises the audio download cache under Robolectric against a real local HTTP server, driving
 * it through start intents and through the object reached from its binder. Each test starts a
 * download, delete or map load. pumpUntil then repeatedly hands any helper services the cache
 * started their start commands and runs the main looper, until the expected broadcast or state
 * appears. Broadcasts land in a shared list read by last and count. The temp directory property
 * points at a per-test folder, so every file the cache writes lands there.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The download cache as a playlist screen drives it: its start actions and its bound calls. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action, broadcast and extra name the cache uses.
	 */
	private static final String P = "com.dradenor.MahmoudKhalilAlHusaryQuran.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every cache broadcast in arrival order; it is filled on the main looper, so read it only
	 * after pumpUntil has idled that looper.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * One controller per helper service class, created at its first start and reused so later
	 * start intents reach the same instance, as they would on a device.
	 */
	private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
	/**
	 * Holds back the second part of the /slow.mp3 answer; counting it down lets the handler thread
	 * finish writing.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Written on a server thread and read on the test thread, hence volatile.
	 */
	private volatile String acceptHeader;
	private String tmpDir;
	private HttpServer server;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// On Android java.io.tmpdir is the app's cache directory, which the cache map files under.
		tmpDir = System.getProperty("java.io.tmpdir");
		// Restored in tearDown; without the redirect the cache's files would land in the shared
		// temp directory and outlive the test.
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		// Port 0 takes any free port; url reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread per request, so a /slow.mp3 handler blocked on the latch does not stall other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		server.start();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		// An intent's categories must all be listed in the filter, so broadcasts carrying the
		// default category match only with this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// The cache is reached the way a screen reaches it: through the ServiceBinder that its
		// onBind returns.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class)))
				.serviceReference.get();
	}

	@After
	public void tearDown() {
		// Released before stopping so a /slow.mp3 handler still waiting returns at once rather
		// than after ten seconds.
		release.countDown();
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	private void serve(HttpExchange exchange) throws java.io.IOException {
		acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
		String path = exchange.getRequestURI().getPath();
		// Nine bytes, the only body sent apart from the zero padding of the slow answer.
		byte[] body = "ID3 audio".getBytes(StandardCharsets.UTF_8);
		// /page.mp3 claims HTML so the cache's content type check can be tested; every other path
		// claims audio.
		exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
		try (OutputStream out = exchange.getResponseBody()) {
			if (path.equals("/slow.mp3")) {
				// Announces 100000 bytes but sends only the first 9, then waits up to ten seconds
				// on release, so the client sees a download in progress; after release it gets the
				// other 99991 zero bytes.
				exchange.sendResponseHeaders(200, 100000);
				out.write(body);
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[100000 - body.length]);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				out.write(body);
			}
		} catch (Exception e) {
			// the client hung up
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Runs the helper services the cache starts and the main looper until done holds. */
	@SuppressWarnings("unchecked")
	private void pumpUntil(BooleanSupplier done) throws Exception {
		// Ten-second deadline; a condition that is never met fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent started;
			// Drains every service start the cache queued since the last pass, such as the helper
			// that runs a download or a delete.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				String name = started.getComponent().getClassName();
				if (!helpers.containsKey(name)) {
					// The class comes from the started intent's component name, so this works for
					// whatever helper the cache starts.
					helpers.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create());
				}
				helpers.get(name).withIntent(started).startCommand(0, 1);
			}
			// Delivers broadcasts and main-thread callbacks posted by background work; the short
			// sleep then lets server and worker threads progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/**
	 * Latest broadcast with that action suffix, or null if none has arrived yet.
	 */
	private Intent last(String name) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	private int count(String name) {
		int n = 0;
		for (Intent intent : broadcasts) {
			n += (P + "AudioCache.broadcast." + name).equals(intent.getAction()) ? 1 : 0;
		}
		return n;
	}

	/** A track whose file is already in the cache. */
	private File cachedFile(String uri) throws Exception {
		// The file name is fixed, so call this only once per test; a second call fails because the
		// file already exists.
		File file = tmp.newFile("kept.mp3");
		cache.setItemPath(uri, file.getPath());
		cache.setItemSaved(uri, true);
		return file;
	}

	@Test
	public void downloadActionFetchesTheTrackIntoTheCache() throws Exception {
		String uri = url("/track.mp3");
		controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")
				.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)).startCommand(0, 2);
		// DOWNLOADED comes once the file is written; the item must then be saved, with its file
		// under the temp folder.
		pumpUntil(() -> last("DOWNLOADED") != null);

		CacheItem item = cache.getItem(uri);
		assertTrue(item.saved);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.path.startsWith(tmp.getRoot().getPath()));
		assertEquals("ID3 audio", new String(Files.readAllBytes(new File(item.path).toPath()), StandardCharsets.UTF_8));
		// The request asks the server for audio only.
		assertEquals("audio/*", acceptHeader);
		// The AUTOPLAY extra given on the start intent comes back on the completion broadcast.
		assertTrue(last("DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", false));
	}

	@Test
	public void htmlAnswerEndsInErrorWithoutAFile() throws Exception {
		String uri = url("/page.mp3");
		cache.downloadFile(uri, false, false);
		// An audio request answered with HTML ends in ERROR. The item keeps a path but no file is
		// left there, and the error names the content type and the uri.
		pumpUntil(() -> cache.getItemState(uri) == CacheItem.CacheState.ERROR);

		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getItemPath(uri)).exists());
		assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(uri, last("ERROR").getStringExtra(P + "extra.FILE"));
	}

	@Test
	public void cancelWhileDownloadingEndsCancelled() throws Exception {
		String uri = url("/slow.mp3");
		cache.downloadFile(uri, false, false);
		// Cancel only once the first nine bytes are in, so it hits a running download.
		pumpUntil(() -> cache.getItemState(uri) == CacheItem.CacheState.DOWNLOADING);
		cache.cancelDownload(uri);
		pumpUntil(() -> shadowOf(app).peekNextStartedService() == null); // the cancel reaches the downloader
		release.countDown(); // the answer goes on, so a read in progress returns
		pumpUntil(() -> cache.getItemState(uri) == CacheItem.CacheState.CANCELLED);

		assertFalse(cache.isCached(uri));
		// A cancelled download leaves no partial file in the cache directory.
		assertEquals(0, new File(cache.getCacheDirPath()).list().length);
	}

	@Test
	public void trackAlreadyCachedIsNotFetchedAgain() throws Exception {
		String uri = url("/track.mp3");
		File file = cachedFile(uri);
		cache.downloadFile(uri, false, true);
		// A track already held starts no helper service; the answer comes as a broadcast carrying
		// the kept path.
		assertNull(shadowOf(app).getNextStartedService());
		pumpUntil(() -> last("ALREADY_IN_CACHE") != null);

		assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, cache.getItemState(uri));
	}

	@Test
	public void deleteActionRemovesTheCachedFile() throws Exception {
		String uri = url("/track.mp3");
		File file = cachedFile(uri);
		controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
		// Deletion runs in a helper and reports DELETED; the uri stays known, back in READY state,
		// but is no longer cached.
		pumpUntil(() -> last("DELETED") != null);

		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		assertEquals(CacheItem.CacheState.READY, cache.getItemState(uri));
	}

	@Test
	public void deleteFinishingAfterTheCacheStopsIsStillReported() throws Exception {
		String uri = url("/track.mp3");
		File file = cachedFile(uri);
		cache.deleteCachedFile(uri);
		// The cache is destroyed while the delete is still queued; the helper still removes the
		// file and broadcasts.
		controller.destroy();
		pumpUntil(() -> last("DELETED") != null);

		assertFalse(file.exists());
	}

	@Test
	public void switchingCacheFilesSavesAndLoadsTheMap() throws Exception {
		String uri = url("/track.mp3");
		cache.queueLoad("a_cache.dat");
		// Each queueLoad broadcasts LOADED once, so the count tells which load has finished.
		pumpUntil(() -> count("LOADED") == 1);
		cache.setItemSaved(uri, true);
		cache.setItemPath(uri, "/kept.mp3");

		// Loading b replaces the map in memory, so the item set while a was loaded must not be
		// seen here.
		cache.queueLoad("b_cache.dat");
		pumpUntil(() -> count("LOADED") == 2);
		assertFalse(cache.hasItem(uri));

		cache.queueLoad("a_cache.dat");
		// Loading a again brings the item back with its path, so the map in use is stored before
		// another is loaded.
		pumpUntil(() -> count("LOADED") == 3);
		assertTrue(cache.isCached(uri));
		assertEquals("/kept.mp3", cache.getItemPath(uri));
	}
}
