package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340031TrackInfoListener implements TrackInfoListener {
	
	Audio340031TrackInfoListener(Audio340031 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		
		// The task is cleared first. A null info leaves artist, album and year blank.
		outer.infoTask = null;
		
		outer.trackInfoTitle = item.title;
		
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// Fields are filled before pendingItem is cleared and dialog 2 is shown.
		outer.pendingItem = null;
		outer.showDialog(2);
	}
	
	Audio340031 outer;
	
	AudioItem item;
	
}
