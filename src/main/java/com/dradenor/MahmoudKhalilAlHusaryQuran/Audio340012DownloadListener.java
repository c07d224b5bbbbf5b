package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Forwards download events for item to the Audio340012 instance.
 */
final class Audio340012DownloadListener implements StreamInfoTask.DownloadListener2
{
	final Audio340012 this$0;
	final AudioItem item;

	Audio340012DownloadListener(Audio340012 audio340012, AudioItem audioitem)
	{
		this$0 = audio340012;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		this$0.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only statuses -3 and -1 store the message in lastInfoHtml. All others are ignored.
		if(i != -3 && i != -1)
			return;
		else
		{
			this$0.lastInfoHtml = s;
			return;
		}
	}
}
