/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast on the
 * activity. No track fields change.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339989TrackInfoErrorRunnable implements Runnable {

	Audio339989TrackInfoErrorRunnable(final Audio339989 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio339989 outer;
}
