package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340088$17 implements TrackInfoCallback
{

	final Audio340088 audio;
	final AudioItem item;

	Audio340088$17(final Audio340088 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		
		Audio340088.access$4700(audio);

		// These values are used to update the UI.
		audio.trackTitle = item.title;
		
		// A null trackInfo leaves artist, album and genre as empty strings rather than null, so
		// the UI fields are never null.
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		}
		else
			audio.trackArtist = audio.trackAlbum = audio.trackGenre = "";

		audio.trackComment = "";
		audio.trackDescription = item.description;
		
		Audio340088.access$4500(audio);
		audio.trackInfoLoaded = true;
		
		Audio340088.access$5000(audio);
		audio.showDialog(2);
	}
}
