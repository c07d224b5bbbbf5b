/*
 * Error path for a track-info lookup: it closes dialog 3 on the owner and shows the
 * unable_to_get_track_info message as a long toast, without changing any track-info field.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340052TrackInfoErrorRunnable implements Runnable {
    final Audio340052 audio;

    Audio340052TrackInfoErrorRunnable(Audio340052 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is dismissed before the toast is shown.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
