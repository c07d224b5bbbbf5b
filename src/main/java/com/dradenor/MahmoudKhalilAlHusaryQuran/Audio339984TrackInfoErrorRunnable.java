/*
 * Closes dialog 3 on the activity and then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339984TrackInfoErrorRunnable implements Runnable {
    final Audio339984 activity;

    Audio339984TrackInfoErrorRunnable(Audio339984 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
