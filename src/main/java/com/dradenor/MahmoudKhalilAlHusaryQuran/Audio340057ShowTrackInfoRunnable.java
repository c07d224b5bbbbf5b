package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340057ShowTrackInfoRunnable implements Runnable
{
	final Audio340057 owner;
	final AudioItem item;
	
	Audio340057ShowTrackInfoRunnable(Audio340057 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
    	// The pending item is cleared before the fields are set. Dialog 2 then shows only the
    	// item's title and description.
    	owner.removeDialog(Audio340057.DIALOG_TRACK_INFO_PROGRESS);
    	owner.trackInfoTask = null;
    	owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
    	owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio340057.DIALOG_TRACK_INFO);
	}
}
