/*
 * Reports a failed track-info fetch with a long toast of unable_to_get_track_info, using the owner
 * as the context.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339977TrackInfoErrorRunnable
  implements Runnable
{
  final Audio339977 owner;
  
  Audio339977TrackInfoErrorRunnable(Audio339977 audio)
  {
    owner = audio;
  }
  
  @Override
  public final void run() {
    // Closes dialog 3 first.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
