/*
 * When run, removes dialog 3 from the given activity and shows a long toast about failing to get
 * track info.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	
	TrackInfoErrorToast(Audio340031 activity) {
		outer = activity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Audio340031 outer;
	
}
