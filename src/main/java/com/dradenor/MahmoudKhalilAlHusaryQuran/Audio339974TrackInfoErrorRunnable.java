/*
 * Removes dialog 3 from an Audio339974 and reports through a long toast that track info could not
 * be fetched.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339974TrackInfoErrorRunnable implements Runnable {
    final Audio339974 audio;

    Audio339974TrackInfoErrorRunnable(Audio339974 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
