package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Forwards a finished download together with the captured item.
 */
final class Audio340041$16 implements Downloader.DownloadListener2 {
	final Audio340041 activity;
	final AudioItem val$item;
	
	Audio340041$16(Audio340041 audio, AudioItem item) {
		activity = audio;
		val$item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		Audio340041.access$2900(activity, val$item, result);
	}

	@Override
	public final void onDownloadError(String html, int total) {
		// Only codes -3 and -1 record the HTML on the activity; other codes are ignored.
		switch (total) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
		}
	}
	
}
