/*
 * On a failed track-info lookup, removes dialog 3 and then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339976TrackInfoErrorRunnable implements Runnable {
    final Audio339976 audio;

    Audio339976TrackInfoErrorRunnable(Audio339976 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
