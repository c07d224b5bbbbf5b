/*
 * Posted to show dialog 2 built from the item's own title and description alone. It removes dialog
 * 3, clears infoTask and pendingItem, blanks artist, album, year and shoutcast text, and resets
 * the scroll position before showing.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340031ShowTrackInfoRunnable implements Runnable {
	
	Audio340031ShowTrackInfoRunnable(Audio340031 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		outer.infoTask = null;
		// pendingItem is cleared before the fields are set, unlike in Audio340031TrackInfoListener.
		outer.pendingItem = null;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	Audio340031 outer;
	
	AudioItem item;
	
}
