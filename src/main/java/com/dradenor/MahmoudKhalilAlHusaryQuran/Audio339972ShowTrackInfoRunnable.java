package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Opens dialog 2 with only the title and description. Unlike the null-info path in Audio339972TrackInfoListener,
 * the pending item is cleared before the fields are set.
 */
final class Audio339972ShowTrackInfoRunnable
	implements Runnable
{
	final Audio339972 this$0;
	final AudioItem val$currentTrackItem;

	Audio339972ShowTrackInfoRunnable(Audio339972 audio339972, AudioItem audioitem)
	{
		this$0 = audio339972;
		val$currentTrackItem = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfoItem = null;
		this$0.trackInfoTitle = val$currentTrackItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentTrackItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
