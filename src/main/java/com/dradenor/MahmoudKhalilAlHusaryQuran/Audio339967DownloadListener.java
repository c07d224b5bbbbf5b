/*
 * Hands the stream-info result for one Audio339967 item to that screen's showTrackInfo, and
 * remembers the URL in lastFailedUrl after error -3 or -1.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339967DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio339967 owner;
	final AudioItem item;

	Audio339967DownloadListener(Audio339967 activity, AudioItem itm) {
		owner = activity;
		item = itm;
	}
	
	@Override
	public final void onResult(DownloadResult dres) {
		owner.showTrackInfo(item, dres);
	}

	@Override
	public final void onError(String url, int errCode) {
		//keep the page only for the error codes -3 and -1
		if (errCode == -3) {
			owner.lastFailedUrl = url;
		} else if (errCode == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
