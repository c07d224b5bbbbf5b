/*
 * Stream info download callback: a result goes to the outer object's showTrackInfo with the stored
 * item; error codes -3 and -1 store the URI in lastBadUrl, and other codes are ignored.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339968DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio339968 outer;
	final AudioItem item;

	Audio339968DownloadListener(
			final Audio339968 context, final AudioItem item) {
		this.outer = context;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult destination) {
		this.outer.showTrackInfo(item, destination);
	}

	@Override
	public final void onError(final String uriString, final int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			this.outer.lastBadUrl = uriString;
		}
	}

}
