package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340012TrackInfoListener implements TrackInfoListener
{
	final Audio340012 this$0;
	final AudioItem item;

	Audio340012TrackInfoListener(Audio340012 audio340012, AudioItem audioitem)
	{
		this$0 = audio340012;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// A null trackinfo sets artist, album and year to empty strings rather than leaving values
		// from an earlier item.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		// The scroll is reset before showingTrackInfo is set and dialog 2 is shown.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
