/*
 * Posted to remove dialog 3 and show a long toast saying the track info could not be fetched.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340037TrackInfoErrorRunnable
   implements Runnable
{
   final Audio340037 owner;

   Audio340037TrackInfoErrorRunnable(Audio340037 player)
   {
      this.owner = player;
   }

   @Override
   public final void run()
   {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
