/*
 * Closes dialog 3 first, then shows a long unable_to_get_track_info toast with the activity as its
 * context.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339982TrackInfoErrorRunnable implements Runnable {
	final Audio339982 activity;

	Audio339982TrackInfoErrorRunnable(Audio339982 playerActivity) {
		this.activity = playerActivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
