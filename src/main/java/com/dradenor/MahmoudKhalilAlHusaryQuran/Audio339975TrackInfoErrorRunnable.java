/*
 * Handles a failed track-info fetch by removing dialog 3 from the owner, then showing a long toast
 * with the unable_to_get_track_info string.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339975TrackInfoErrorRunnable
    implements Runnable
{

    final Audio339975 owner;

    Audio339975TrackInfoErrorRunnable(Audio339975 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
