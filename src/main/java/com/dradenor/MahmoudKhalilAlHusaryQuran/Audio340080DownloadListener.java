package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340080DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio340080 outer;
	final AudioItem item;

	Audio340080DownloadListener(Audio340080 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses -1 and -3 record the URL as lastFailedUrl. Other statuses leave it
		// unchanged.
		if (status == -1 || status == -3) {
			outer.lastFailedUrl = url;
		}
	}
}
