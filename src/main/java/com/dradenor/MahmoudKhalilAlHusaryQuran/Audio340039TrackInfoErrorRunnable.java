/*
 * Removes dialog 3 from the owner and shows a long toast with unable_to_get_track_info, with no
 * other state change.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340039TrackInfoErrorRunnable implements Runnable {
	final Audio340039 owner;

	Audio340039TrackInfoErrorRunnable(final Audio340039 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
