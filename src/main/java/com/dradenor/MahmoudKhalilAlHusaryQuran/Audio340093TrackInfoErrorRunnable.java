/*
 * Closes dialog 3 and shows a long toast from the unable_to_get_track_info string; the owner's
 * track-info fields stay unchanged.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340093TrackInfoErrorRunnable
  implements Runnable
{
  final Audio340093 owner;

  Audio340093TrackInfoErrorRunnable(Audio340093 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
