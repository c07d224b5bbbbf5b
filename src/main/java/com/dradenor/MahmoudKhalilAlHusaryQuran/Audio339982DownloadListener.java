/*
 * Hands a stream-info download result and the item given at construction to the activity's
 * showTrackInfo; errors never reach showTrackInfo and can only update lastUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339982DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio339982 activity;
	final AudioItem item;

	Audio339982DownloadListener(Audio339982 playerActivity, AudioItem item) {
		this.activity = playerActivity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult dlResult) {
		activity.showTrackInfo(item, dlResult);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 remember the url
		switch (code) {
			case -3:
			case -1:
				activity.lastUrl = url;
				break;
		}
	}
}
