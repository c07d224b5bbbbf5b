/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; no track
 * fields or flags change.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340030TrackInfoErrorRunnable implements Runnable
{

    final Audio340030 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
       Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio340030TrackInfoErrorRunnable(Audio340030 audio)
    {
        this.audio = audio;
    }
}
