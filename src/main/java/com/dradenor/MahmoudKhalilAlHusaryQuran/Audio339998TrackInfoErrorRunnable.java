/*
 * Runnable that closes dialog 3 on its Audio339998 activity and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339998TrackInfoErrorRunnable
  implements Runnable
{
  final Audio339998 outer;

  Audio339998TrackInfoErrorRunnable(Audio339998 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
