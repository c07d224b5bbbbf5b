package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) saying track info could not be fetched.
 */
final class Audio339972TrackInfoErrorRunnable
	implements Runnable
{
	final Audio339972 this$0;

	Audio339972TrackInfoErrorRunnable(Audio339972 audio339972)
	{
		this$0 = audio339972;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
