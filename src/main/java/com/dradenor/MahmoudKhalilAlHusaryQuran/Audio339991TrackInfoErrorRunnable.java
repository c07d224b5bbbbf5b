/*
 * Reports a failed track-info lookup with a long toast; unlike the listener path, it changes no
 * info fields and opens no dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339991TrackInfoErrorRunnable
  implements Runnable
{
  final Audio339991 audio;
  
  Audio339991TrackInfoErrorRunnable(Audio339991 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
