/*
 * Ties one AudioItem to a stream info download. Results reach the owner's showTrackInfo together
 * with that item, and selected errors set the owner's lastFailedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339987DownloadListener implements StreamInfoTask.DownloadListener {

	final Audio339987 owner;
	final AudioItem audioItem;
	
	Audio339987DownloadListener(Audio339987 activity, AudioItem audioItem) {
		this.owner = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		
		// The result is passed on as received, with no check here.
		owner.showTrackInfo(audioItem, result);
		
	}

	@Override
	public final void onError(String url, int code) {
		
		// Only error codes -3 and -1 are remembered
		if (code != -3 && code != -1) {
			return;
		}
		
		// The code itself is not kept.
		owner.lastFailedUrl = url;
		
	}
	
}
