/*
 * Removes dialog 3 from Audio340067 and shows a long toast that track info could not be got. The
 * track fields are left unchanged.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340067TrackInfoErrorRunnable implements Runnable {
    final Audio340067 activity;

    Audio340067TrackInfoErrorRunnable(Audio340067 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
