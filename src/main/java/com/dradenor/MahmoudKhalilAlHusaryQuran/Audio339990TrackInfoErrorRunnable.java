/*
 * Closes dialog 3 on the owning activity, then shows the unable_to_get_track_info string as a long
 * toast, with the activity as its context.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339990TrackInfoErrorRunnable
  implements Runnable
{
  final Audio339990 owner;

  Audio339990TrackInfoErrorRunnable(Audio339990 activity)
  {
    owner = activity;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
