package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340029TrackInfoErrorRunnable
        implements Runnable
{
    final Audio340029 audio;

    Audio340029TrackInfoErrorRunnable(Audio340029 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast instead of the info dialog.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
