package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340091DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio340091 activity;
	final AudioItem item;

	Audio340091DownloadListener(Audio340091 audio340091, AudioItem audioItem) {
		this.activity = audio340091;
		this.item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		activity.showTrackInfo(item, downloadResult);
	}
	
	/**
	 * Only error codes -3 and -1 store the html on the activity. All other codes are ignored.
	 */
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		activity.lastHtml = html;
	}
	
}
