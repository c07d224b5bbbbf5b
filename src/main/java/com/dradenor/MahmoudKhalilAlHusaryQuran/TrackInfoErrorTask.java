package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorTask implements Runnable {

    final Audio340036 this$0;

    TrackInfoErrorTask(Audio340036 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
