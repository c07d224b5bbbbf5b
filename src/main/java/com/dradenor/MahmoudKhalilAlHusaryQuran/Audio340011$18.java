package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340011$18 implements Runnable
{
	final Audio340011 outer;
	final AudioItem val$item;

	Audio340011$18(Audio340011 activity, AudioItem item)
	{
		outer = activity;
		val$item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio340011.access$4700(outer);
		Audio340011.access$5000(outer);
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		Audio340011.access$4500(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
