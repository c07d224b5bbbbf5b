package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340012ShowTrackInfoRunnable
	implements Runnable
{
	final AudioItem item;
	final Audio340012 this$0;

	Audio340012ShowTrackInfoRunnable(Audio340012 audio340012, AudioItem audioitem)
	{
		this$0 = audio340012;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows item with artist, album, year and shoutcast blank. Title and description come from
		// item.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
