package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340000TrackInfoErrorRunnable implements Runnable {
    final Audio340000 audio;

    Audio340000TrackInfoErrorRunnable(Audio340000 audio340000) {
        this.audio = audio340000;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
