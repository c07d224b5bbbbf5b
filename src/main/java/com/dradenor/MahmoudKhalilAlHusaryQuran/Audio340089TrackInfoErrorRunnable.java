/*
 * Closes dialog 3 on the given activity, then shows a long toast saying track info could not be
 * got.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340089TrackInfoErrorRunnable implements Runnable
{

	Audio340089TrackInfoErrorRunnable(final Audio340089 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio340089 audio;
}
