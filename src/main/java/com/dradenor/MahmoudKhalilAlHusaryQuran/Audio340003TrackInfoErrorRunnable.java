/*
 * Reports a failed track info fetch on Audio340003: run closes dialog 3, then shows a long toast
 * on the outer activity.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340003TrackInfoErrorRunnable implements Runnable
{
	@Override
	public void run()
	{
		// Removes the dialog before showing the failure toast.
		outer.removeDialog( 3 );
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

	Audio340003TrackInfoErrorRunnable( final Audio340003 audio )								{ this.outer = audio; }

final Audio340003 outer;

}
