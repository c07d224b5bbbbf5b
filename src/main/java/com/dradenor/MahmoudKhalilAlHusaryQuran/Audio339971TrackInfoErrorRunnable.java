/*
 * Runnable that removes dialog 3 from the Audio339971 activity and then shows a long toast saying
 * that track info could not be obtained.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339971TrackInfoErrorRunnable
  implements Runnable
{
  final Audio339971 outer;

  Audio339971TrackInfoErrorRunnable(Audio339971 audio)
  {
    outer = audio;
  }

  @Override
  public final void run()
  {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
