/*
 * Callback for a finished track-info lookup on an Audio340003 activity: it removes dialog 3,
 * clears trackInfoTask and gettingTrackInfoItem, fills the activity's track-info fields and shows
 * dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340003TrackInfoListener implements TrackInfoListener
{

	Audio340003TrackInfoListener( final Audio340003 audio, final AudioItem item )
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo( TrackInfo trackInfo )
	{
		( this.outer ).removeDialog( 3 );
		this.outer.trackInfoTask = null;
		this.outer.trackInfoTitle = this.item.title;
		// Title and description come from the item; a null result still opens dialog 2, with
		// artist, album and year blanked.
		if ( trackInfo != null ) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.gettingTrackInfoItem = null;
		( this.outer ).showDialog( 2 );
	}

	final Audio340003 outer;

	final AudioItem item;

}
