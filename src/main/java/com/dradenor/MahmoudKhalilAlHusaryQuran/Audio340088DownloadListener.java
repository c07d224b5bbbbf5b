package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340088DownloadListener implements StreamInfoTask.DownloadListener
{
	final Audio340088 audio;
	final AudioItem item;

	Audio340088DownloadListener(final Audio340088 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult result)
	{
		audio.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(final String url, final int code)
	{
		// Only response codes -3 and -1 keep the URL in lastFailedUrl; all other codes drop
		// it.
		switch (code)
		{
			case -3: 
			case -1: 
			{
				audio.lastFailedUrl = url;
				break;
			}
			default:
		}
	}
}
