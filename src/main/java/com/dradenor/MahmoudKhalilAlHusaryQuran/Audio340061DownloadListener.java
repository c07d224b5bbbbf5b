/*
 * Stream-info callback for Audio340061: onResult hands the item and the downloaded result to the
 * activity's showTrackInfo. onError records the URL in lastFailedUrl for codes -1 and -3 and
 * ignores every other code.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340061DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio340061 activity;
	final AudioItem item; 
	
	Audio340061DownloadListener(Audio340061 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only these error codes keep the URL
		switch(code) {
			case -3:
			case -1:
				activity.lastFailedUrl = url;
				break;
		}
	}

}
