/*
 * Sends the stream-info result for one AudioItem to Audio340031.fetchTrackInfo. On error codes -3
 * or -1 it records the URL in lastFailedUrl, and every other code leaves that field unchanged.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340031DownloadListener implements StreamInfoTask.DownloadListener {
	
	Audio340031DownloadListener(Audio340031 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}
	
	@Override
	public final void onResult(DownloadResult results) {
		outer.fetchTrackInfo(item, results);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// only the error codes -3 and -1 keep the HTML
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastFailedUrl = url;
				break;
			
			default:
				break;
		}
	}
	
	Audio340031 outer;
	
	AudioItem item;
	
}
