package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Receives the download result for a track's stream and hands it to the
 * outer activity.
 */
final class StreamDownloadListener implements StreamInfoTask.DownloadListener {
	/** Outer activity instance */
	final Audio340006 outer;
	/** Current track */
	final AudioItem item;

	/**
	 * Create a new instance, given the specified parameters.
	 * @param activity outer instance
	 * @param track the AudioItem describing the stream
	 */
	StreamDownloadListener(final Audio340006 activity, final AudioItem track) {
		outer = activity;
		item = track;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 store the stream URL; any other code leaves outer.lastFailedUrl as it
		// was.
		switch (code) {
			case -3:
			case -1:
				outer.lastFailedUrl = url;
				break;

			default:
				break;
		}
	}
}
