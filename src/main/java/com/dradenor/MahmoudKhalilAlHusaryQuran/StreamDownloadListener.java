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
	 * @param chaleClass outer instance
	 * @param track the AudioItem describing the stream
	 */
	StreamDownloadListener(final Audio340006 chaleClass, final AudioItem track) {
		outer = chaleClass;
		item = track;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Only codes -3 and -1 store the response body; any other code leaves outer.lastHtml as it
		// was.
		switch (code) {
			case -3:
			case -1:
				outer.lastHtml = html;
				break;

			default:
				break;
		}
	}
}
