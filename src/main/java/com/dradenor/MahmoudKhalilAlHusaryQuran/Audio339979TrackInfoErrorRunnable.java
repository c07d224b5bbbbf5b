/*
 * Closes dialog 3 on the owner, then shows a long toast with the unable_to_get_track_info string,
 * using the owner as the toast's context.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339979TrackInfoErrorRunnable implements Runnable {
	
	final Audio339979 owner;

	Audio339979TrackInfoErrorRunnable(Audio339979 owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
		
}
