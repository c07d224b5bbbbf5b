package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339994TrackInfoErrorRunnable implements Runnable {
    final Audio339994 this$0;

    Audio339994TrackInfoErrorRunnable(Audio339994 audio) {
        this$0 = audio;
    }

    /**
     * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
