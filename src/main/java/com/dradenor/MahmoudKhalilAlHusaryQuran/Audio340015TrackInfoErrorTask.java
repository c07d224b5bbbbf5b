/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast; no
 * other activity field changes.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340015TrackInfoErrorTask implements Runnable {
    final Audio340015 activity;

    Audio340015TrackInfoErrorTask(final Audio340015 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
