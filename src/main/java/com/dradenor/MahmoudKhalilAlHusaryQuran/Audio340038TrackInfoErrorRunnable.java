/*
 * Runnable for a failed track-info fetch: it removes dialog 3 on the owner, then shows a long
 * toast with unable_to_get_track_info.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340038TrackInfoErrorRunnable implements Runnable {
	final Audio340038 audio;

	Audio340038TrackInfoErrorRunnable(Audio340038 gapless) {
		this.audio = gapless;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
	}
}
