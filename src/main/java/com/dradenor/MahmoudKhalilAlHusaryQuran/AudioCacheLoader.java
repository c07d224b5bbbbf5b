/*
 * Loading runs on a single worker thread, so onStartCommand returns at once and requests are
 * served one at a time in arrival order. Each request's outcome is sent back as a broadcast, and
 * its startId is then passed to stopSelf.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the audio cache map from the app-private file named by FILENAME and answers with a LOADED
 * broadcast carrying it (AUDIO_CACHE), or ERROR. A file not written yet loads an empty map.
 */
public class AudioCacheLoader extends Service {

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME");
		worker.execute(new Runnable() {
			@Override
			public void run() {
				AudioCacheMap map = null;
				// A missing or empty file name leaves map null, so the reply is ERROR.
				if (fileName != null && fileName.length() > 0) {
					File file = getFileStreamPath(fileName);
					try {
						if (file.exists()) {
							FileInputStream in = new FileInputStream(file);
							try {
								map = AudioCacheMap.readFrom(in);
							} finally {
								in.close();
							}
						} else {
							map = new AudioCacheMap();
						}
					} catch (Exception e) {
						// Any read, class or cast failure reports ERROR rather than a partly read
						// map.
						map = null;
					}
				}
				Intent reply = new Intent(map != null ?
					"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheLoader.broadcast.LOADED" :
					"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheLoader.broadcast.ERROR");
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				// Limiting the broadcast to this package keeps the map from reaching other apps'
				// receivers.
				reply.setPackage(getPackageName());
				reply.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME", fileName);
				if (map != null) {
					reply.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUDIO_CACHE", map);
				}
				sendBroadcast(reply);
				// stopSelf(startId) stops the service only if no newer start request has arrived.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
	}
}
