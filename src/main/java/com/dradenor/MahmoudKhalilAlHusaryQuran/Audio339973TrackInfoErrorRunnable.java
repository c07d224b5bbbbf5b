/*
 * Closes dialog 3 on an Audio339973, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339973TrackInfoErrorRunnable implements Runnable {
    final Audio339973 owner;

    Audio339973TrackInfoErrorRunnable(Audio339973 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
