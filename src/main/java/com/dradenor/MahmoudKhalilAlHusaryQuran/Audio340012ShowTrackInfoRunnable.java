/*
 * Shows dialog 2 for an item without fetched metadata: after removing dialog 3 and dropping
 * infoTask and pendingItem, it takes title and description from the item and blanks artist, album,
 * year and shoutcast.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340012ShowTrackInfoRunnable
	implements Runnable
{
	final AudioItem item;
	final Audio340012 audio;

	Audio340012ShowTrackInfoRunnable(Audio340012 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.infoTask = null;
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
}
