package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340088TrackInfoListener implements TrackInfoListener
{

	final Audio340088 audio;
	final AudioItem item;

	Audio340088TrackInfoListener(final Audio340088 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		
		audio.trackInfoTask = null;

		// These values are used to update the UI.
		audio.trackTitle = item.title;
		
		// A null trackInfo leaves artist, album and year as empty strings rather than null, so
		// the UI fields are never null.
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else
			audio.trackArtist = audio.trackAlbum = audio.trackYear = "";

		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
