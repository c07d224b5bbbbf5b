/*
 * Fills an Audio340012 activity's track-info fields from a finished lookup for one AudioItem. It
 * then removes dialog 3, clears infoTask and pendingItem, and shows dialog 2 with its scroll
 * offset at 0.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340012TrackInfoListener implements TrackInfoListener
{
	final Audio340012 audio;
	final AudioItem item;

	Audio340012TrackInfoListener(Audio340012 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year; title and description always come from
		// the item, and the shoutcast field is always blanked.
		if(trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll is reset before showingTrackInfo is set and dialog 2 is shown.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
