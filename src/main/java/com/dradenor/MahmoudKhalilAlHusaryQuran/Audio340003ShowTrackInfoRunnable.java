/*
 * Shows track info for one item on Audio340003 without fetched tags: run closes dialog 3, drops
 * the pending task and item, writes the item's title and description into the outer activity's
 * fields with the others blanked, then opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340003ShowTrackInfoRunnable implements Runnable
{

	Audio340003ShowTrackInfoRunnable( final Audio340003 audio, final AudioItem item )
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public void run()
	{
		( this.outer ).removeDialog( 3 );
		this.outer.trackInfoTask = null;
		this.outer.gettingTrackInfoItem = null;
		// This fallback fills only title and description from the item and clears every other
		// field.
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		( this.outer ).showDialog( 2 );
	}

	final Audio340003 outer;

	final AudioItem item;

}
