/*
 * Error path for a track-info fetch: removes dialog 3 from the activity and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340013TrackInfoErrorRunnable implements Runnable {
   final Audio340013 audio;

   Audio340013TrackInfoErrorRunnable(Audio340013 activity) {
      this.audio = activity;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
