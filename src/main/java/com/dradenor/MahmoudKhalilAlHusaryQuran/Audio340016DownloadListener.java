/*
 * Forwards one item's stream-info result, together with that item, to the activity; errors only
 * touch lastFailedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340016DownloadListener
    implements StreamInfoTask.DownloadListener
{

    final AudioItem item;
    final Audio340016 audio;

    Audio340016DownloadListener(Audio340016 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onResult(DownloadResult downloadresult) {
		// Unlike the other download listeners here, the result goes to showShoutcastInfo rather
		// than showTrackInfo.
		audio.showShoutcastInfo(item, downloadresult);
    }

	@Override
	public final void onError(String url, int code) {
	    // Only codes -3 and -1 keep the URL; any other code leaves lastFailedUrl unchanged.
	    if (code == -3 || code == -1)
	        audio.lastFailedUrl = url;
	}

}
