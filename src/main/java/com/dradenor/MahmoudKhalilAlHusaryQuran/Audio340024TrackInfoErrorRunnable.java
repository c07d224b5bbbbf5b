/*
 * Posted as a Runnable that removes the progress dialog with id 3 and shows a long toast saying
 * the track info could not be fetched.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340024TrackInfoErrorRunnable implements Runnable
{
   final Audio340024 outer;

   Audio340024TrackInfoErrorRunnable(Audio340024 owner)
   {
      this.outer = owner;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
