/*
 * Removes dialog 3, then shows a long toast saying the track info could not be obtained.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340000TrackInfoErrorRunnable implements Runnable {
    final Audio340000 audio;

    Audio340000TrackInfoErrorRunnable(Audio340000 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        // Unlike the success paths, this does not clear trackInfoTask or gettingTrackInfoItem.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
