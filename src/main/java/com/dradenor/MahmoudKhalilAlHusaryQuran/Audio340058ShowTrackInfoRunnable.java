/*
 * Shows dialog 2 for one AudioItem without a TrackInfo. Title and description come from the item,
 * and every other text field is set to an empty string.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340058ShowTrackInfoRunnable implements Runnable {
	// FIELDS
	final Audio340058 outer;
	final AudioItem item;
	// CONSTRUCTORS
	Audio340058ShowTrackInfoRunnable(Audio340058 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
	// METHODS

	@Override
	public final void run() {
		outer.removeDialog(3);
		// getTrackInfoTask and gettingTrackInfoItem are cleared after dialog 3 is removed and
		// before any field is written.
		outer.getTrackInfoTask = null;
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
