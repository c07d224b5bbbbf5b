/*
 * Callback for a finished track-info lookup on an Audio340004 activity: it removes dialog 3,
 * clears loadTask and pendingItem, fills the track-info fields from the item and the result, and
 * shows dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340004TrackInfoListener implements TrackInfoListener
{
	final Audio340004 owner;
	private final AudioItem item;

	Audio340004TrackInfoListener(Audio340004 owner,AudioItem item)
	{
		this.owner=owner;
		this.item=item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo tinfo)
	{
		owner.removeDialog(3);
		owner.loadTask = null;
		owner.trackInfoTitle=item.title;
		
		// With a null result, artist, album and year become empty strings and only the item's own
		// text remains.
		if (tinfo!=null)
		{
			owner.trackInfoArtist=tinfo.artist;
			owner.trackInfoAlbum=tinfo.album;
			owner.trackInfoYear=tinfo.year;
		}
		else
		{
			owner.trackInfoArtist="";
			owner.trackInfoAlbum="";
			owner.trackInfoYear="";
		}
		
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		
		// All fields are set before the scroll is reset and showDialog.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo=true;
		
		owner.pendingItem = null;
		owner.showDialog(2);
	}

}
