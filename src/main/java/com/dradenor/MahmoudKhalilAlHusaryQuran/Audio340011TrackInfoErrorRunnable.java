/*
 * Failure path of a track-info fetch: closes dialog 3 on the outer activity and shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340011TrackInfoErrorRunnable implements Runnable{
	final Audio340011 outer;
	
	Audio340011TrackInfoErrorRunnable(Audio340011 activity) { 
		outer = activity;
	}
	
	@Override
	public final void run() { 
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
