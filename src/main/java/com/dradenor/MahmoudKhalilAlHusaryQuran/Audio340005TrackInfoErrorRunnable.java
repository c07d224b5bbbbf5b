/*
 * Removes dialog 3 from an Audio340005 activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340005TrackInfoErrorRunnable implements Runnable {
    final Audio340005 audio;
    
    Audio340005TrackInfoErrorRunnable(Audio340005 activity) {
        audio = activity;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
