/*
 * Runnable that closes Audio340088's dialog 3, clears its fetch task and pending item, and opens
 * dialog 2 with the item's title and description, with artist, album, year and shoutcast reset to
 * empty strings and the scroll offset at the top.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340088ShowTrackInfoRunnable implements Runnable
{

	final Audio340088 audio;
	final AudioItem item;

	Audio340088ShowTrackInfoRunnable(final Audio340088 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run()
	{
		audio.removeDialog(3);
		
		audio.trackInfoTask = null;
		
		audio.trackInfoItem = null;
		
		// These values are used to update the UI.
		audio.trackTitle = item.title;
		
		audio.trackArtist = audio.trackAlbum = audio.trackYear = audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
