/*
 * Closes dialog 3 on the activity, then shows a long toast reporting that track info could not be
 * fetched, changing no fields.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340033TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio340033TrackInfoErrorRunnable(Audio340033 outer)
    {
        this.outer = outer;
    }

    final Audio340033 outer;
}
