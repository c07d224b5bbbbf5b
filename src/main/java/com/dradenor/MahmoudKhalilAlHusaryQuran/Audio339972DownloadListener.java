/*
 * Passes the outcome of one StreamInfoTask download back to an Audio339972 activity. A result goes
 * to showTrackInfo for the held item. Error codes -3 and -1 store the failing url in
 * lastFailedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339972DownloadListener
	implements StreamInfoTask.DownloadListener
{
	final Audio339972 audio;
	final AudioItem currentTrackItem;

	Audio339972DownloadListener(Audio339972 activity, AudioItem audioItem)
	{
		audio = activity;
		currentTrackItem = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		audio.showTrackInfo(currentTrackItem, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
			default:
				return;
			case -3:
			case -1:
				break;
		}
		audio.lastFailedUrl = url;
	}
}
