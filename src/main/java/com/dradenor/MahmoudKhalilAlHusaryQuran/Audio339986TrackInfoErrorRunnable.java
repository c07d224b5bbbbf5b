package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339986TrackInfoErrorRunnable
    implements Runnable
{
    final Audio339986 audio;

    Audio339986TrackInfoErrorRunnable(Audio339986 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open behind the message.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
