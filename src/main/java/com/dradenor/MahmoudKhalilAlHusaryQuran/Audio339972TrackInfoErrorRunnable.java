/*
 * Posted to the main thread: removes dialog 3 on the held Audio339972 activity, then shows a long
 * toast that track info was unavailable.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339972TrackInfoErrorRunnable
	implements Runnable
{
	final Audio339972 audio;

	Audio339972TrackInfoErrorRunnable(Audio339972 activity)
	{
		audio = activity;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
