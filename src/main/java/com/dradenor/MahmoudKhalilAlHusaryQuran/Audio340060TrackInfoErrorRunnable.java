/*
 * Reports a failed track-info lookup: when run, it dismisses dialog 3 and shows a long toast that
 * the track info could not be fetched.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340060TrackInfoErrorRunnable implements Runnable {

  final Audio340060 activity;

  Audio340060TrackInfoErrorRunnable(Audio340060 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
