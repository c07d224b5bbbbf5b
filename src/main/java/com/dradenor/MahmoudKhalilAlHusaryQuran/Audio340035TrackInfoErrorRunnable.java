/*
 * Posted on a failed track-info lookup to remove dialog 3 and show a long toast with the
 * unable_to_get_track_info string.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340035TrackInfoErrorRunnable implements Runnable {
    private final Audio340035 audio;

    Audio340035TrackInfoErrorRunnable
        (final Audio340035 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
