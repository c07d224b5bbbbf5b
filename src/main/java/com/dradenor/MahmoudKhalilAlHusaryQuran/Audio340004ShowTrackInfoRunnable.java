package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340004ShowTrackInfoRunnable implements Runnable
{
	final Audio340004 owner;
	private final AudioItem item;

	Audio340004ShowTrackInfoRunnable(Audio340004 owner,AudioItem item) 
	{
		this.owner=owner;
		this.item=item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		// The task and pending item are cleared before the fields are set. The dialog then shows
		// only the item's title and description.
		owner.loadTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle=item.title;
		owner.trackInfoArtist="";
		owner.trackInfoAlbum="";
		owner.trackInfoYear="";
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo=true;
		owner.showDialog(2);
	}

}
