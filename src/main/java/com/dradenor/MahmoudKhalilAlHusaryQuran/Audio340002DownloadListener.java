package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Passes the stream download result for item on to showStreamInfo.
 */
final class Audio340002DownloadListener implements StreamInfoTask.DownloadListener {

	final Audio340002 audio;
	final AudioItem item;

	Audio340002DownloadListener(Audio340002 activity, AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.audio.showStreamInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int error) {
		// Only error codes -3 and -1 keep the url in lastFailedUrl. Other errors are ignored.
		switch (error) {
		case -3:
		case -1:
			this.audio.lastFailedUrl = url;
			break;
		}
	}
}
