/*
 * Forwards a stream-info download result with the item given at construction to
 * Audio339989.showTrackInfo; on error, codes -3 and -1 store the URL in lastFailedUrl and any
 * other code is ignored.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339989DownloadListener implements StreamInfoTask.DownloadListener {

	Audio339989DownloadListener(final Audio339989 activity, final AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		switch (errorCode) {
		case -3:
			/* falls through */
		case -1:
			outer.lastFailedUrl = url;
			break;
		}
	}

	final Audio339989 outer;
	final AudioItem item;
}
