/*
 * Removes dialog 3 and then shows a long toast with the unable_to_get_track_info string on the
 * activity.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339983TrackInfoErrorRunnable implements Runnable {
	final Audio339983 activity;

	Audio339983TrackInfoErrorRunnable(final Audio339983 audio) {
		super();

		activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
