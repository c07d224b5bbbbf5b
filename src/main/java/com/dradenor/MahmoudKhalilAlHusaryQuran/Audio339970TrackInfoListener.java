/*
 * Copies a track info result for one item into the owner's fields and shows dialog 2 after
 * removing dialog 3. Title and description come from the item and shoutcast is blanked; artist,
 * album and year come from the result, or are empty when it is null.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339970TrackInfoListener implements TrackInfoListener
{
final Audio339970 owner;
final AudioItem item;

	Audio339970TrackInfoListener(Audio339970 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.loadingTask = null;
		// copy parsed values to fields
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);  // display populated dialog
	}
}
