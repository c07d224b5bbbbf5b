/*
 * Forwards a stream-info download result with its item to the activity's showTrackInfo; onError
 * stores the failed URL in lastTrackUrl for codes -3 and -1 only, ignoring every other code.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339983DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio339983 activity;
	final AudioItem item;

	Audio339983DownloadListener(final Audio339983 audio, final AudioItem audioItem) {
		super();

		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onError(final String lastTrackUrl, final int code) {
		if (code == -3 || code == -1) {
			this.activity.lastTrackUrl = lastTrackUrl;
		}
	}

	@Override
	public final void onResult(final DownloadResult downloadResult) {
		this.activity.showTrackInfo(this.item, downloadResult);
	}
}
