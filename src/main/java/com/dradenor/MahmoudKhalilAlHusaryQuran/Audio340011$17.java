package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Title and description always come from the item. Artist, album and year come from info, or are
 * empty when info is null; shoutcast is always cleared.
 */
final class Audio340011$17 implements TrackInfoListener {
	final Audio340011 outer;
	final AudioItem val$item;
	
	Audio340011$17(Audio340011 activity, AudioItem item) { 
		outer = activity;
		val$item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) { 
		outer.removeDialog(3);
		Audio340011.access$4700(outer);
		outer.trackInfoTitle = val$item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		Audio340011.access$4500(outer);
		outer.showingTrackInfo = true;
		Audio340011.access$5000(outer);
		outer.showDialog(2);
	}
}
