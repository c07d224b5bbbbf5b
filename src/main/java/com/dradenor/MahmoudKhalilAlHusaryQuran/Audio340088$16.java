package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340088$16 implements StreamInfoTask.DownloadListener2
{
	final Audio340088 audio;
	final AudioItem item;

	Audio340088$16(final Audio340088 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onComplete(final DownloadResult result)
	{
		Audio340088.access$2900(audio, item, result);
	}

	@Override
	public final void onMessage(final String message, final int responseCode)
	{
		// Only response codes -3 and -1 keep the message in streamMessage; all other codes drop
		// it.
		switch (responseCode)
		{
			case -3: 
			case -1: 
			{
				audio.streamMessage = message;
				break;
			}
			default:
		}
	}
}
