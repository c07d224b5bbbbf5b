/*
 * Closes dialog 3 on Audio339964 and then shows a long unable_to_get_track_info toast. Only the
 * activity is held, not an item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339964TrackInfoErrorRunnable
    implements Runnable
{

    Audio339964TrackInfoErrorRunnable(Audio339964 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio339964 owner;
}
