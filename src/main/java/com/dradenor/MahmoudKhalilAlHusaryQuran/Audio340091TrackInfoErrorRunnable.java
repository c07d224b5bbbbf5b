/*
 * Closes dialog 3 on the activity it was given and shows a long toast saying no track info could
 * be got.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340091TrackInfoErrorRunnable implements Runnable {
	final Audio340091 activity;

	Audio340091TrackInfoErrorRunnable(Audio340091 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
