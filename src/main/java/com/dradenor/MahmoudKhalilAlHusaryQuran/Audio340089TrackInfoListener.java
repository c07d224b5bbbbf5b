package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340089TrackInfoListener implements TrackInfoListener
{

	Audio340089TrackInfoListener(final Audio340089 this$0, final AudioItem item)
	{
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Every field is filled before showDialog(2) so the dialog has the values when it is
		// built.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}

	final Audio340089 this$0;
	final AudioItem val$item;

}
