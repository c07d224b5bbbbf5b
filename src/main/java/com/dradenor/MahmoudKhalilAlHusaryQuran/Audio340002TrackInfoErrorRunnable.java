/*
 * Posted error path for an Audio340002 screen. It closes dialog 3 and shows a long toast saying
 * the track info could not be got.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340002TrackInfoErrorRunnable implements Runnable {
    
    final Audio340002 audio;

    Audio340002TrackInfoErrorRunnable(Audio340002 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);

        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
