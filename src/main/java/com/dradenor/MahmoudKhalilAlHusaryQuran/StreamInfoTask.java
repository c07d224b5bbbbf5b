package com.dradenor.MahmoudKhalilAlHusaryQuran;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (SHOUTcast v1 "7.html" at the stream's host and port), whose body
 * is one comma-separated line: current listeners, stream status, peak, max, unique listeners, bitrate,
 * song title. Reports the figures through onResult; a page that cannot be read (code -1) or is no status
 * line (code -3) goes to onError with the stream URI first, then onResult gets DownloadResult.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, DownloadResult> {

	/** The callback of a stream lookup. */
	public interface DownloadListener {
		void onResult(DownloadResult result);

		void onError(String url, int code);
	}

	private static final int ERROR_UNREADABLE = -1;
	private static final int ERROR_NOT_STATUS = -3;
	private static final int TIMEOUT_MS = 15000;
	private static final int MAX_PAGE = 16 * 1024;

	private final DownloadListener listener;
	private String uri;
	private int error;

	public StreamInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(String... uris) {
		uri = uris[0];
		String page;
		try {
			page = readStatusPage(uri);
		} catch (IOException | RuntimeException e) {
			error = ERROR_UNREADABLE;
			return DownloadResult.empty();
		}
		DownloadResult result = parse(page);
		if (result == null) {
			error = ERROR_NOT_STATUS;
			return DownloadResult.empty();
		}
		return result;
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		if (error != 0) {
			listener.onError(uri, error);
		}
		listener.onResult(result);
	}

	private static String readStatusPage(String streamUri) throws IOException {
		URL stream = new URL(streamUri);
		URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) status.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// SHOUTcast v1 serves the page only to browsers; other clients get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while (out.size() < MAX_PAGE && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** The figures of a status page, or null if the page holds no status line. */
	static DownloadResult parse(String page) {
		String line = page.replaceAll("<[^>]*>", "").trim();
		String[] parts = line.split(",", 7);
		if (parts.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
				parts[6].trim());
	}
}
