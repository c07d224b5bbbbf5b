package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and tells the user that the track info
 * could not be obtained.
 */
final class Audio340048TrackInfoErrorRunnable implements Runnable {

	/**
	 * Holds only the activity; unlike the other track-info callbacks, no item is kept.
	 */
	final Audio340048 audio;
	
	Audio340048TrackInfoErrorRunnable(Audio340048 activity) {
		this.audio = activity;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
