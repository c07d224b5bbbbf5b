/*
 * Runs on the Audio340019 owner to remove dialog 3 and show a long toast saying track info is
 * unavailable.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340019ErrorToast implements Runnable {
	final Audio340019 owner;

	Audio340019ErrorToast(Audio340019 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
