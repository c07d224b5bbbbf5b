package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340001TrackInfoErrorRunnable implements Runnable {
    final Audio340001 activity;

    Audio340001TrackInfoErrorRunnable(Audio340001 audio340001) {
        this.activity = audio340001;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Removes dialog 3 and shows the message with duration 1, which is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
