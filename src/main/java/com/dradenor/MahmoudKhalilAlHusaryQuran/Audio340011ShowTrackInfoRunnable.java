package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340011ShowTrackInfoRunnable implements Runnable
{
	final Audio340011 outer;
	final AudioItem val$item;

	Audio340011ShowTrackInfoRunnable(Audio340011 activity, AudioItem item)
	{
		outer = activity;
		val$item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackInfoItem = null;
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
