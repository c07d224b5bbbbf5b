package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, each request on its own thread, and reports
 * DOWNLOADING, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED by broadcast. An answer
 * whose content type is listed in UNACCEPTABLE_MIME_TYPES is an error. The CANCEL action stops the
 * download of its FROM_URI. The file is written beside TO_PATH and renamed once complete, so
 * TO_PATH never holds part of a file.
 */
public class FileDownloader extends Service {

	private static final String EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.";
	private static final String BROADCAST = "com.dradenor.MahmoudKhalilAlHusaryQuran.FileDownloader.broadcast.";

	/** Running downloads by FROM_URI; used on the main thread only. */
	private final HashMap<String, Download> downloads = new HashMap<>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			Download download = downloads.get(fromUri);
			if (download != null) {
				download.cancel();
			} else if (downloads.isEmpty()) {
				stopSelf(startId);
			}
		} else {
			Download download = new Download(intent);
			downloads.put(fromUri, download);
			Intent downloading = broadcast("DOWNLOADING", fromUri);
			downloading.putExtra(EXTRA + "TO_PATH", download.toPath);
			sendBroadcast(downloading);
			new Thread(download).start();
		}
		return START_NOT_STICKY;
	}

	private Intent broadcast(String name, String fromUri) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		return intent;
	}

	private final class Download implements Runnable {
		final String fromUri;
		final String toPath;
		final String accept;
		final boolean autoplay;
		final boolean overwrite;
		final ArrayList<String> unacceptableTypes;
		volatile boolean cancelled;
		volatile HttpURLConnection connection;

		Download(Intent intent) {
			fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			toPath = intent.getStringExtra(EXTRA + "TO_PATH");
			accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
			overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
			unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		}

		/**
		 * Called on the main thread. Closing the connection ends a blocked read; it is closed on a
		 * thread of its own, as closing may wait for the read in progress.
		 */
		void cancel() {
			cancelled = true;
			final HttpURLConnection c = connection;
			if (c != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						c.disconnect();
					}
				}).start();
			}
		}

		@Override
		public void run() {
			File file = new File(toPath);
			File part = new File(toPath + ".part");
			String error = null;
			try {
				error = fetch(file, part);
			} catch (IOException e) {
				error = e.toString();
			}
			Intent result;
			if (cancelled) {
				result = broadcast("CANCELLED", fromUri);
			} else if (error != null) {
				result = broadcast("ERROR", fromUri);
				result.putExtra(EXTRA + "ERROR_MESSAGE", error);
			} else {
				result = broadcast("DOWNLOADED", fromUri);
				result.putExtra(EXTRA + "TO_PATH", toPath);
				result.putExtra(EXTRA + "AUTOPLAY", autoplay);
			}
			if (cancelled || error != null) {
				part.delete();
			}
			sendBroadcast(result);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (downloads.get(fromUri) == Download.this) {
						downloads.remove(fromUri);
					}
					if (downloads.isEmpty()) {
						stopSelf();
					}
				}
			});
		}

		/** Returns an error message, or null once the file is in place. */
		private String fetch(File file, File part) throws IOException {
			if (file.exists() && !overwrite) {
				return "File exists: " + toPath;
			}
			HttpURLConnection c = (HttpURLConnection) new URL(fromUri).openConnection();
			connection = c;
			try {
				c.setConnectTimeout(15000);
				c.setReadTimeout(30000);
				if (accept != null) {
					c.setRequestProperty("Accept", accept);
				}
				if (cancelled) {
					return null;
				}
				int code = c.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					return "HTTP " + code + " for " + fromUri;
				}
				String type = c.getContentType();
				String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
				if (unacceptableTypes != null && unacceptableTypes.contains(mimeType)) {
					return "Unacceptable content type " + mimeType + " for " + fromUri;
				}
				InputStream in = c.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while (!cancelled && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
				if (cancelled) {
					return null;
				}
				if (overwrite) {
					file.delete();
				}
				return part.renameTo(file) ? null : "Unable to write " + toPath;
			} finally {
				c.disconnect();
			}
		}
	}
}
