/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying the track info could
 * not be got.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340092TrackInfoErrorRunnable implements Runnable {
    final Audio340092 activity;

    Audio340092TrackInfoErrorRunnable(Audio340092 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
