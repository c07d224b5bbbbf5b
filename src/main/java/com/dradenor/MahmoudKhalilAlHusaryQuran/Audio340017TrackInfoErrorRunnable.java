package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

/** Closes dialog 3 and reports that the track info
 * could not be fetched. */
final class Audio340017TrackInfoErrorRunnable
        implements Runnable 
{
    final Audio340017 owner;

    Audio340017TrackInfoErrorRunnable(Audio340017 owner)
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
