package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340089DownloadListener implements com.dradenor.MahmoudKhalilAlHusaryQuran.StreamInfoTask.DownloadListener
{

	Audio340089DownloadListener(final Audio340089 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int code)
	{
		// Only these two codes keep the URL in lastFailedUrl. Other codes are ignored.
		if (code == -3 || code == -1)
		{
			audio.lastFailedUrl = url;
		}
	}

	final Audio340089 audio;
	final AudioItem item;

}
