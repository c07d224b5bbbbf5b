/*
 * Removes dialog 3 from the Audio340059 it holds, then shows a long toast saying that the track
 * info could not be got.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340059TrackInfoErrorRunnable implements Runnable {
  final Audio340059 audio;
  
  Audio340059TrackInfoErrorRunnable(Audio340059 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
