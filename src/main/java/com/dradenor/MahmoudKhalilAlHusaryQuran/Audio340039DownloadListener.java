/*
 * Callback for a stream-info download about one AudioItem. A result goes to the owner's
 * showTrackInfo with that item, only failure codes -3 and -1 store the url in lastUrl, and other
 * codes are ignored.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340039DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio340039 owner;
	final AudioItem track;
	
	Audio340039DownloadListener(final Audio340039 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		owner.showTrackInfo(track, result);
	}

	@Override
	public final void onError(final String url, final int statusCode) {
		switch ( statusCode ) {
			case -3:
			case -1:
				owner.lastUrl = url;
				break;
		}
	}
}
