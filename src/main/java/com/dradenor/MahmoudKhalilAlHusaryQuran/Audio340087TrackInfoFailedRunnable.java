/*
 * Handles a failed track info lookup: it removes the owner's dialog 3 and shows a long toast
 * saying the track info could not be fetched.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340087TrackInfoFailedRunnable implements Runnable {
    Audio340087TrackInfoFailedRunnable(Audio340087 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio340087 owner;
}
