/*
 * Removes dialog 3 on the owner activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio339967 owner;
	
	ShowTrackInfoErrorRunnable(Audio339967 activity) {
		owner = activity;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
