package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Passes the stream download result for val$item on to showStreamInfo.
 */
final class Audio340002DownloadListener implements StreamInfoTask.DownloadListener2 {

	final Audio340002 this$0;
	final AudioItem val$item;

	Audio340002DownloadListener(Audio340002 audio340002, AudioItem audioItem) {
		this.this$0 = audio340002;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.this$0.showStreamInfo(this.val$item, result);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned html in lastHtml. Other errors are ignored.
		switch (error) {
		case -3:
		case -1:
			this.this$0.lastHtml = html;
			break;
		}
	}
}
