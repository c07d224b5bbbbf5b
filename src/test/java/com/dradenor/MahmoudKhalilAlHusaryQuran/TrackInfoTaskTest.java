package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private HttpServer server;
	private final List<Object> calls = new ArrayList<>();

	private final StreamInfoTask.DownloadListener2 streamListener = new StreamInfoTask.DownloadListener2() {
		public void onResult(DownloadResult result) {
			calls.add(result);
		}

		public void onError(String url, int code) {
			calls.add(url + " " + code);
		}
	};

	private final TrackInfoListener fileListener = new TrackInfoListener() {
		public void onTrackInfo(TrackInfo info) {
			calls.add(info);
		}
	};

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves body as /7.html on 127.0.0.1 and returns a stream URI on that host. */
	private String serveStatusPage(final String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** Waits until the task has finished on the main thread (with or without a callback). */
	private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
		for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertSame(AsyncTask.Status.FINISHED, task.getStatus());
	}

	@Test
	public void streamStatusPageGivesServerFigures() throws Exception {
		String uri = serveStatusPage("<html><body>5,1,9,100,4,128,Al-Fatiha, verse 1</body></html>");
		StreamInfoTask task = new StreamInfoTask(streamListener);
		task.execute(new String[] {uri});
		finish(task);

		assertEquals(1, calls.size());
		DownloadResult r = (DownloadResult) calls.get(0);
		assertEquals(5, r.currentListeners);
		assertEquals(1, r.online);
		assertEquals(9, r.peakListeners);
		assertEquals(100, r.maxListeners);
		assertEquals(4, r.uniqueListeners);
		assertEquals(128, r.bitrate);
		assertEquals("Al-Fatiha, verse 1", r.getSongTitle());
	}

	@Test
	public void pageThatIsNoStatusLineGoesToErrorCallback() throws Exception {
		String uri = serveStatusPage("<html><body>Not a status page</body></html>");
		StreamInfoTask task = new StreamInfoTask(streamListener);
		task.execute(uri);
		finish(task);

		assertEquals(2, calls.size());
		assertEquals(uri + " -3", calls.get(0));
		assertSame(DownloadResult.empty(), calls.get(1));
	}

	@Test
	public void fileTagsComeBackAsTrackInfo() throws Exception {
		String url = "http://127.0.0.1:8765/001.mp3";
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mushaf");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1961");
		FileInfoTask task = new FileInfoTask(fileListener);
		task.execute(url);
		finish(task);

		TrackInfo info = (TrackInfo) calls.get(0);
		assertEquals("Reciter", info.artist);
		assertEquals("Mushaf", info.album);
		assertEquals("1961", info.year);
	}

	@Test
	public void cancelledTaskReportsNothing() throws Exception {
		String uri = serveStatusPage("5,1,9,100,4,128,Title");
		StreamInfoTask task = new StreamInfoTask(streamListener);
		task.execute(uri);
		assertTrue(task.cancel(true));
		finish(task);

		assertTrue(calls.isEmpty());
	}
}
