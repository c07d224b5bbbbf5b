/*
 * Writes a finished TrackInfo lookup into the owner's fields and shows DIALOG_TRACK_INFO, after
 * removing DIALOG_TRACK_INFO_PROGRESS and clearing trackInfoTask. Title and description always
 * come from the item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340057TrackInfoListener implements TrackInfoListener
{
	final Audio340057 owner;
	final AudioItem item;
	
	Audio340057TrackInfoListener(Audio340057 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(Audio340057.DIALOG_TRACK_INFO_PROGRESS);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year instead of keeping older values.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// trackInfoItem is cleared after showingTrackInfo is set, just before the dialog is shown.
		owner.trackInfoItem = null;
		owner.showDialog(Audio340057.DIALOG_TRACK_INFO);
	}
}
