/*
 * Removes dialog 3 of an Audio340012 activity and shows a long toast saying that track info could
 * not be got.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340012TrackInfoErrorRunnable
	implements Runnable
{
	final Audio340012 audio;

	Audio340012TrackInfoErrorRunnable(Audio340012 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
