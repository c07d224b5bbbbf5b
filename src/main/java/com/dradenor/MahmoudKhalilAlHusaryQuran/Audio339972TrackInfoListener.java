/*
 * Takes the track info read for one AudioItem and fills the Audio339972 activity's track-info
 * fields before opening dialog 2. Dialog 3 is removed and trackInfoTask is cleared first. A null
 * TrackInfo leaves artist, album and year empty, while the title and description always come from
 * the held item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339972TrackInfoListener
	implements TrackInfoListener
{
	final Audio339972 audio;
	final AudioItem currentTrackItem;

	Audio339972TrackInfoListener(Audio339972 activity, AudioItem audioItem)
	{
		audio = activity;
		currentTrackItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = currentTrackItem.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = currentTrackItem.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.gettingTrackInfoItem = null;
		audio.showDialog(2);
	}

}
