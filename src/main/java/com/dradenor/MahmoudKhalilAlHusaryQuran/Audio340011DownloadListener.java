package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Listener for one item's stream-info download; the finished result goes to outer together with
 * that item.
 */
final class Audio340011DownloadListener implements StreamInfoTask.DownloadListener {
	final Audio340011 outer;
	final AudioItem item;
	
	Audio340011DownloadListener(Audio340011 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		outer.showTrackInfo(item, result);		
	}
	
	@Override
	public final void onError(String url, int code) { 
		// Only codes -3 and -1 keep the url in lastFailedUrl; all other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			outer.lastFailedUrl = url;
			break;
		case -2:
		default: 
			break; // nothing
		}
	}
}
