/*
 * Tests StreamInfoTask against a page served by a local JDK HttpServer, recording each listener
 * callback in calls in arrival order: results as objects, errors as the URL, a space and the code.
 * Only /7.html is served, while the URI given to the task is /stream on the same host. finish
 * waits on the main looper until the task is FINISHED, and stopServer frees the port after each
 * test.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private HttpServer server;
	private final List<Object> calls = new ArrayList<>();

	private final StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener() {
		public void onResult(DownloadResult result) {
			calls.add(result);
		}

		public void onError(String url, int code) {
			calls.add(url + " " + code);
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
		// Idling runs onPostExecute or onCancelled on the main thread, and AsyncTask marks itself
		// FINISHED only after that, so callbacks are recorded before the check; 500 rounds of 10
		// ms allow about five seconds.
		for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertSame(AsyncTask.Status.FINISHED, task.getStatus());
	}

	@Test
	public void pageThatIsNoStatusLineGoesToErrorCallback() throws Exception {
		String uri = serveStatusPage("<html><body>Not a status page</body></html>");
		StreamInfoTask task = new StreamInfoTask(streamListener);
		task.execute(uri);
		finish(task);

		// The error comes first, code -3 for the given URI, followed by the shared empty result,
		// the very instance DownloadResult.empty() returns.
		assertEquals(2, calls.size());
		assertEquals(uri + " -3", calls.get(0));
		assertSame(DownloadResult.empty(), calls.get(1));
	}

	@Test
	public void cancelledTaskReportsNothing() throws Exception {
		String uri = serveStatusPage("5,1,9,100,4,128,Title");
		StreamInfoTask task = new StreamInfoTask(streamListener);
		task.execute(uri);
		// Cancelled before it finishes, the task reaches FINISHED without calling either listener
		// method.
		assertTrue(task.cancel(true));
		finish(task);

		assertTrue(calls.isEmpty());
	}
}
