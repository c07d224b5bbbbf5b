/*
 * Runnable that removes Audio340088's dialog 3 and shows a long toast saying that no track info
 * could be got.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340088TrackInfoErrorRunnable
	implements Runnable
{

	final Audio340088 audio;

	Audio340088TrackInfoErrorRunnable(final Audio340088 audio)
	{
		this.audio = audio;
	}

	public void run()
	{
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
