package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340055TrackInfoErrorRunnable
    implements Runnable
{

    final Audio340055 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Shown after dialog 3 is removed. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio340055TrackInfoErrorRunnable(Audio340055 audio340055)
    {
        super();
        audio = audio340055;
    }
}
