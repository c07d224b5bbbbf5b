package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339999TrackInfoErrorRunnable implements Runnable {

    final Audio339999 audio;

    Audio339999TrackInfoErrorRunnable(Audio339999 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // First, let's close the "Getting Track info" dialog.
        audio.removeDialog(Audio339999.DIALOG_GETTING_TRACK_INFO);
        // Then, we create and show a simple "No Track Information" Toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
