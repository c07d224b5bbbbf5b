package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the audio cache map it is given (extra AUDIO_CACHE) to the app-private file named by
 * FILENAME, one request after another, and answers with a SAVED or ERROR broadcast that carries
 * the file name.
 */
public class AudioCacheSaver extends Service {

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME");
		final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUDIO_CACHE");
		worker.execute(new Runnable() {
			@Override
			public void run() {
				boolean saved = false;
				if (fileName != null && fileName.length() > 0 && map != null) {
					// Written beside the file first, so a failed save leaves the old file whole.
					File file = getFileStreamPath(fileName);
					File temp = getFileStreamPath(fileName + ".tmp");
					try {
						FileOutputStream out = new FileOutputStream(temp);
						try {
							map.writeTo(out);
						} finally {
							out.close();
						}
						saved = temp.renameTo(file);
					} catch (IOException e) {
						temp.delete();
					}
				}
				Intent reply = new Intent(saved ?
					"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheSaver.broadcast.SAVED" :
					"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCacheSaver.broadcast.ERROR");
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.setPackage(getPackageName());
				reply.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FILENAME", fileName);
				sendBroadcast(reply);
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
