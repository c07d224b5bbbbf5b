/*
 * Ends a failed fetch on Audio339993 by removing dialog 3 and showing the unable_to_get_track_info
 * message as a long toast.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339993TrackInfoErrorRunnable implements Runnable {
	
	final Audio339993 activity;
	
    Audio339993TrackInfoErrorRunnable(Audio339993 audio) {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
