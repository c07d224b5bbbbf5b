/*
 * Reports a stream-info download for one AudioItem back to its Audio340012 activity: a result goes
 * to showTrackInfo with that item, and some error codes keep the failing URL in lastFailedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340012DownloadListener implements StreamInfoTask.DownloadListener
{
	final Audio340012 audio;
	final AudioItem item;

	Audio340012DownloadListener(Audio340012 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		audio.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only statuses -3 and -1 store the URL in lastFailedUrl. All others are ignored.
		if(code != -3 && code != -1)
			return;
		else
		{
			audio.lastFailedUrl = url;
			return;
		}
	}
}
