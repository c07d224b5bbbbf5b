package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Passes download results for one item to its owner and keeps certain status results.
 */
final class Audio340019DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio340019 owner;
	final AudioItem item;

	Audio340019DownloadListener(Audio340019 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url
		if ((code != -3) && (code != -1))
			return;
		// Any other code leaves lastFailedUrl unchanged.
		owner.lastFailedUrl = url;
	}

}
