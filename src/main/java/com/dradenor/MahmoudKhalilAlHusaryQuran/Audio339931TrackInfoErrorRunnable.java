/*
 * Closes the owning activity's dialog 3 and then shows a long toast saying track info could not be
 * fetched. It does this for Audio339931.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339931TrackInfoErrorRunnable implements Runnable {
    final Audio339931 audio;
    
    Audio339931TrackInfoErrorRunnable(Audio339931 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and a toast is shown.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
