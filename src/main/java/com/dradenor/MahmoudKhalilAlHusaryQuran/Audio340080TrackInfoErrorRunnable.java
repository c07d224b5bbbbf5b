/*
 * Removes dialog 3 from Audio340080 and shows a long toast that track info could not be got.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340080TrackInfoErrorRunnable implements Runnable {
	final Audio340080 outer;

	Audio340080TrackInfoErrorRunnable(Audio340080 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
