/*
 * Runnable for a failed track info lookup. The activity serves as both the dialog owner and the
 * toast's context.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio339995TrackInfoErrorRunnable implements Runnable {
    final Audio339995 audio;

    Audio339995TrackInfoErrorRunnable(Audio339995 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        // removeDialog, unlike a dismiss, makes the next showDialog(3) build the dialog anew.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
