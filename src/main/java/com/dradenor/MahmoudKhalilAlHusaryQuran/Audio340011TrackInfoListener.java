/*
 * Receives a track-info lookup result for one AudioItem and copies it into its Audio340011
 * activity: title and description come from the item, and artist, album and year come from the
 * TrackInfo, or are blanked when it is null. It then clears the task and pending item and replaces
 * dialog 3 with dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340011TrackInfoListener implements TrackInfoListener {
	final Audio340011 outer;
	final AudioItem item;
	
	Audio340011TrackInfoListener(Audio340011 activity, AudioItem item) { 
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) { 
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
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
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
