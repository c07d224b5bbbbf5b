/*
 * Handles a track-info failure on the activity: dialog 3 is removed and a long toast shows the
 * unable_to_get_track_info string.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339978TrackInfoErrorRunnable implements Runnable {
    final Audio339978 activity;

    Audio339978TrackInfoErrorRunnable(Audio339978 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
