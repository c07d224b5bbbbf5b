/*
 * Removes dialog 3 from Audio340061 and shows a long toast with the unable_to_get_track_info
 * string. It holds only the activity, with no item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340061TrackInfoErrorRunnable implements Runnable {
	final Audio340061 activity;
	
	Audio340061TrackInfoErrorRunnable(Audio340061 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
