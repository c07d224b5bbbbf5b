package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

/**
 * Runnable used when track info could not be obtained; closes the loading
 * dialog and shows a message.
 */
final class TrackInfoFailedRunnable implements Runnable {
	/** Outer activity instance */
	final Audio340006 outer;

	/**
	 * Create a new instance, given the specified parameters.
	 * @param activity outer instance
	 */
	TrackInfoFailedRunnable(final Audio340006 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed whether or not it is showing.
		outer.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so this must run on the UI thread.
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
