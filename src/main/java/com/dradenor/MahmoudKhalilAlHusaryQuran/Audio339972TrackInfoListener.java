package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Fills in and shows the track details once info has loaded. A null result still opens dialog 2,
 * with title and description but empty artist, album and year.
 */
final class Audio339972TrackInfoListener
	implements TrackInfoListener
{
	final Audio339972 this$0;
	final AudioItem val$currentTrackItem;

	Audio339972TrackInfoListener(Audio339972 audio339972, AudioItem audioitem)
	{
		this$0 = audio339972;
		val$currentTrackItem = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$currentTrackItem.title;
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
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentTrackItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.gettingTrackInfoItem = null;
		this$0.showDialog(2);
	}

}
