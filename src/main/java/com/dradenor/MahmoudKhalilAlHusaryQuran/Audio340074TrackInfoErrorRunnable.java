/*
 * Removes dialog 3 from Audio340074 and shows a long toast with the unable_to_get_track_info
 * string; it needs no item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340074TrackInfoErrorRunnable implements Runnable {
    final Audio340074 owner;

    Audio340074TrackInfoErrorRunnable(Audio340074 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
