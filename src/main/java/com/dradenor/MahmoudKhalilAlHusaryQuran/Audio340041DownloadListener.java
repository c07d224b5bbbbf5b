/*
 * Routes a stream-info download for one item back to the owner. Results go to showTrackInfo,
 * failure codes -3 and -1 record the url in lastFailedUrl, and other codes change nothing.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340041DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio340041 activity;
	final AudioItem item;
	
	Audio340041DownloadListener(Audio340041 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
			case -3:
			case -1:
				activity.lastFailedUrl = url;
				break;
		}
	}
	
}
