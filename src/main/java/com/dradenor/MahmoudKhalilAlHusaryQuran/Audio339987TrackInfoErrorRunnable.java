/*
 * Removes dialog 3, then shows a long unable_to_get_track_info toast using the owner as its
 * context.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339987TrackInfoErrorRunnable implements Runnable {

	final Audio339987 owner;

	Audio339987TrackInfoErrorRunnable(Audio339987 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}

}
