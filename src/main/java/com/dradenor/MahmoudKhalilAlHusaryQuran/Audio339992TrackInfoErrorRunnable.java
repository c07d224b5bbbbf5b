/*
 * Failure counterpart of the track-info listener for the activity.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio339992TrackInfoErrorRunnable implements Runnable {
   final Audio339992 activity;

   Audio339992TrackInfoErrorRunnable(Audio339992 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // The activity serves as the toast's Context; no info fields, showingTrackInfo or dialog 2
      // are touched here.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
