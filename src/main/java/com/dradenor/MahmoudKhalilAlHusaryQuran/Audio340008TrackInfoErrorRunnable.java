/*
 * Runnable meant to be posted to a handler when fetching track info fails; it holds only the
 * activity whose dialog it closes and whose context shows the toast.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure.
 */
final class Audio340008TrackInfoErrorRunnable
  implements Runnable
{
  final Audio340008 audio;

  Audio340008TrackInfoErrorRunnable(Audio340008 activity)
  {
    this.audio = activity;
  }

  @Override
  public final void run()
  {
    // removeDialog also discards the cached dialog, so the next showDialog(3) builds it again.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
