/*
 * Closes the progress dialog (id 3) on the Audio340010 screen and shows a long toast saying track
 * info could not be got.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340010TrackInfoErrorRunnable implements Runnable {
	final Audio340010 owner;
	
	Audio340010TrackInfoErrorRunnable (Audio340010 surfaceView) {
		this.owner = surfaceView;
	}
	
	@Override
	public final void run() {
    	owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
