/*
 * On the outer Audio339980, removes dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio339980 outer;

    UnableToGetTrackInfoRunnable(Audio339980 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
