/*
 * Runnable that closes Audio340089's dialog 3, clears pendingTask and pendingItem, fills the track
 * info fields from the item's title and description with empty artist, album, year and shoutcast,
 * then opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340089ShowTrackInfoRunnable implements Runnable
{

	Audio340089ShowTrackInfoRunnable(final Audio340089 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio340089 audio;
	final AudioItem item;

}
