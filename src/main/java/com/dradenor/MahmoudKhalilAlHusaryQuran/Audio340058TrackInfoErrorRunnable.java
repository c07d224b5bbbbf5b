/*
 * Removes dialog 3 from the owner and shows a long toast with unable_to_get_track_info, leaving
 * all track-info fields unchanged.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340058TrackInfoErrorRunnable implements Runnable {
	// FIELDS
	final Audio340058 outer;
	// CONSTRUCTORS
	Audio340058TrackInfoErrorRunnable(Audio340058 audio)
	{
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
