/*
 * Shows dialog 2 for one item without fetched details: it closes dialog 3, clears the pending
 * fetch, blanks artist, album, year and shoutcast, and takes title and description from the item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340011ShowTrackInfoRunnable implements Runnable
{
	final Audio340011 outer;
	final AudioItem item;

	Audio340011ShowTrackInfoRunnable(Audio340011 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
