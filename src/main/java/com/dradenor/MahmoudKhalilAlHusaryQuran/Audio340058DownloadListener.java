package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Download callback for one item. A finished download shows that item's track info.
 */
final class Audio340058DownloadListener implements StreamInfoTask.DownloadListener {

	final Audio340058 outer;

	final AudioItem item;

	Audio340058DownloadListener(Audio340058 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		outer.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL.
		if (code != -3 && code != -1)
			return;
		// Any other failure code leaves lastFailedUrl unchanged.
		outer.lastFailedUrl = url;
	}
}
