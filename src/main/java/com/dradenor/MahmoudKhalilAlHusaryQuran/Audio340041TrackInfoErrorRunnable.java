/*
 * Removes dialog 3 from the owner and shows a long toast with unable_to_get_track_info; no
 * track-info field is touched.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340041TrackInfoErrorRunnable implements Runnable {
	final Audio340041 activity;
	
	Audio340041TrackInfoErrorRunnable(Audio340041 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
