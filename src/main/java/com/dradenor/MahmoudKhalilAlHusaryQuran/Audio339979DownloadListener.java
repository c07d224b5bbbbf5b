/*
 * Forwards each stream-info download result, with the item given at construction, to
 * Audio339979.showTrackInfo; an error skips showTrackInfo, and codes -3 and -1 store the URL in
 * owner.lastUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339979DownloadListener implements StreamInfoTask.DownloadListener {
	
	final Audio339979 owner;
	final AudioItem item;

	Audio339979DownloadListener(Audio339979 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these codes keep the URL.
		if (code != -3 && code != -1) {
			return;
		}
		owner.lastUrl = url;
	}
	
}
