/*
 * Removes the owner's DIALOG_TRACK_INFO_PROGRESS dialog and shows a long toast with
 * unable_to_get_track_info. The owner's track-info fields are left as they were.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340057TrackInfoErrorRunnable implements Runnable
{
	final Audio340057 owner;
	
	Audio340057TrackInfoErrorRunnable(Audio340057 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio340057.DIALOG_TRACK_INFO_PROGRESS);
    	Toast.makeText(owner, R.string.unable_to_get_track_info,
    			Toast.LENGTH_LONG).show();
	}
}
