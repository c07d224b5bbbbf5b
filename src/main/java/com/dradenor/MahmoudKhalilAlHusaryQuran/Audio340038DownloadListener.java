/*
 * Passes a stream-info download result to the owner's showTrackInfo for the item given at
 * construction. On failure codes -3 or -1 it records the url in failedTrackInfoUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340038DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio340038 audio;
	final AudioItem item;

	Audio340038DownloadListener(Audio340038 gapless, AudioItem item) {
		this.audio = gapless;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int error) {
		if (error == -3 || error == -1)
			audio.failedTrackInfoUrl = url;
	}
}
