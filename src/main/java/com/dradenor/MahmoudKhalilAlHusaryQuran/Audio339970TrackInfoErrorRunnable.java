/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339970TrackInfoErrorRunnable implements Runnable
{
final Audio339970 owner;

	Audio339970TrackInfoErrorRunnable(Audio339970 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
