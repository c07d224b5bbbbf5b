package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Download callback bound to one AudioItem. Only status codes -3 and -1 record the URL in
 * lastTrackUrl.
 */
final class Audio339983DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio339983 s;
	final AudioItem item;

	Audio339983DownloadListener(final Audio339983 audio339982, final AudioItem audioItem) {
		super();

		s = audio339982;
		item = audioItem;
	}

	@Override
	public final void onError(final String lastTrackUrl, final int n) {
		if (n == -3 || n == -1) {
			this.s.lastTrackUrl = lastTrackUrl;
		}
	}

	@Override
	public final void onResult(final DownloadResult downloadResult) {
		this.s.showTrackInfo(this.item, downloadResult);
	}
}
