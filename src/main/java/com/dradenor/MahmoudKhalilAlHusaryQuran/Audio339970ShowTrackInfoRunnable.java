/*
 * Runnable that shows track info from the item alone: it removes dialog 3, drops the owner's
 * loading task and pending item, sets title and description from the item with artist, album, year
 * and shoutcast empty, then shows dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339970ShowTrackInfoRunnable implements Runnable
{
final Audio339970 owner;
final AudioItem item;

	Audio339970ShowTrackInfoRunnable(Audio339970 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.loadingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Reset only after all the track info fields have been assigned.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);  // display populated dialog
	}
}
