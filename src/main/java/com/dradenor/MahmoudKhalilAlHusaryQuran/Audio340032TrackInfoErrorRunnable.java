/*
 * Posted when no track info can be had. It removes the progress dialog 3 and shows a long toast
 * with the unable_to_get_track_info message.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340032TrackInfoErrorRunnable implements Runnable {

    final Audio340032 audio;

    Audio340032TrackInfoErrorRunnable(Audio340032 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3: track info progress.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
