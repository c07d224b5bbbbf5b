package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340010DownloadListener implements StreamInfoTask.DownloadListener {
	final AudioItem item;
	final Audio340010 owner;
	
	Audio340010DownloadListener (Audio340010 surfaceView, AudioItem item) {
		this.owner = surfaceView;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfoDialog(item, result);
	}
	
	@Override
	public final void onError(java.lang.String url, int errorCode) {
		// Only codes -3 and -1 keep the url in lastFailedUrl. All other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastFailedUrl = url;
			break;	
		}		
	}
}
