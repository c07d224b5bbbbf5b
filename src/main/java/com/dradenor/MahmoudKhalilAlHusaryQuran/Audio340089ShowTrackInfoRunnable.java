package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340089ShowTrackInfoRunnable implements Runnable
{

	Audio340089ShowTrackInfoRunnable(final Audio340089 this$0, final AudioItem item)
	{
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		// Same fields as the TrackInfoListener path, but with no track info: only the title and
		// description are filled, the rest are blanked.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio340089 this$0;
	final AudioItem val$item;

}
