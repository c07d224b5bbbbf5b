/*
 * Removes dialog 3 from Audio340071 and shows the unable_to_get_track_info message as a long
 * toast. It holds only the activity reference.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340071TrackInfoErrorRunnable implements Runnable {
    final Audio340071 outer;

    Audio340071TrackInfoErrorRunnable(Audio340071 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
