/*
 * Runnable that removes dialog 3 on the outer context and shows a long toast saying track info
 * could not be obtained.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339968TrackInfoErrorRunnable implements Runnable {
	final Audio339968 outer;

	Audio339968TrackInfoErrorRunnable(
			final Audio339968 context) {
		this.outer = context;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
