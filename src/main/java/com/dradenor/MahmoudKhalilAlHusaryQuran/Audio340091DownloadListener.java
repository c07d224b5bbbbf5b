/*
 * Passes a StreamInfoTask result for one item on to Audio340091.showTrackInfo; on error only codes
 * -3 and -1 record the URL in lastFailedUrl, and every other code is ignored.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340091DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio340091 activity;
	final AudioItem item;

	Audio340091DownloadListener(Audio340091 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		activity.showTrackInfo(item, downloadResult);
	}
	
	@Override
	public final void onError(String url, int code) {
		if (code != -3 && code != -1) {
			return;
		}
		activity.lastFailedUrl = url;
	}
	
}
