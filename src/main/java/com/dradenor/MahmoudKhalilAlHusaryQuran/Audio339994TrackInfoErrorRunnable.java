/*
 * Ends a failed fetch on Audio339994: dialog 3 is removed and a long toast shows the
 * unable_to_get_track_info string.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339994TrackInfoErrorRunnable implements Runnable {
    final Audio339994 audio;

    Audio339994TrackInfoErrorRunnable(Audio339994 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
