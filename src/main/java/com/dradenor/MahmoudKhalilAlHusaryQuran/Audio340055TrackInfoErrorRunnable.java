/*
 * Closes the owning activity's dialog 3, then shows a long toast saying the track info could not
 * be got. It holds no state beyond that activity.
 */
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
        // Shown after dialog 3 is removed.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio340055TrackInfoErrorRunnable(Audio340055 audio)
    {
        super();
        this.audio = audio;
    }
}
