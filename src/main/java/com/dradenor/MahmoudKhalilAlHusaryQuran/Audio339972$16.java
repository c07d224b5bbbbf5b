package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Download callback tied to the track that was current when it was created.
 */
final class Audio339972$16
	implements Downloader.DownloadListener2
{
	final Audio339972 this$0;
	final AudioItem val$currentTrackItem;

	Audio339972$16(Audio339972 audio339972, AudioItem audioitem)
	{
		this$0 = audio339972;
		val$currentTrackItem = audioitem;
	}

	@Override
	public final void onDownloadResult(DownloadResult result)
	{
		Audio339972.access$2900(this$0, val$currentTrackItem, result);
	}

	@Override
	public final void onErrorPath(String s, int i)
	{
		// Only error codes -3 and -1 record the path; every other code is ignored.
		switch (i)
		{
			default:
				return;
			case -3:
			case -1:
				break;
		}
		this$0.lastErrorPath = s;
	}
}
