/*
 * Removes dialog 3 from the given activity, then shows a long toast saying track info could not be
 * fetched.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340001TrackInfoErrorRunnable implements Runnable {
    final Audio340001 activity;

    Audio340001TrackInfoErrorRunnable(Audio340001 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        // Removed first, so dialog 3 does not stay open with the toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
