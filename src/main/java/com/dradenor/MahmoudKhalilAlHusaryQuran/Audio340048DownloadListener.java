package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Download callback for track info about requestedItem.
 */
final class Audio340048DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio340048 audio;
	final AudioItem requestedItem;

	Audio340048DownloadListener(Audio340048 activity, AudioItem requestedItem) {
		this.audio = activity;
		this.requestedItem = requestedItem;
	}

	@Override
	public final void onResult(DownloadResult expected) {
		this.audio.showTrackInfo(this.requestedItem, expected);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the returned url in lastFailedUrl. Other codes are ignored and the
		// UI is left unchanged.
		switch (code) {
		case -3:
		case -1:
			this.audio.lastFailedUrl = url;
			break;
		}
	}
}
