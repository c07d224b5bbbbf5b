/*
 * Runnable that closes dialog 3 and reports a failed track-info lookup as a toast. It leaves
 * infoTask and every track-info field untouched.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340054TrackInfoErrorRunnable
implements Runnable {

  final Audio340054 owner;

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Closes dialog 3 and shows a long toast.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio340054TrackInfoErrorRunnable(Audio340054 owner) {
    this.owner = owner;
  }
}
