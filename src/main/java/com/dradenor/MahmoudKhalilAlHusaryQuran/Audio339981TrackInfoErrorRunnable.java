/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info message.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339981TrackInfoErrorRunnable implements Runnable {
   final Audio339981 outer;

   Audio339981TrackInfoErrorRunnable(Audio339981 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
