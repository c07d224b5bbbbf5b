/*
 * Removes dialog 3 from an Audio340004 activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340004TrackInfoErrorRunnable implements Runnable
{
	final Audio340004 owner;
	
	Audio340004TrackInfoErrorRunnable(Audio340004 owner)
	{
		this.owner=owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();		
	}

}
