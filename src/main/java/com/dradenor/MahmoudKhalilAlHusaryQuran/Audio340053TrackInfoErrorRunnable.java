/*
 * Reports a failed track-info lookup as a long toast once dialog 3 is closed. No item is held, and
 * no stored track-info field changes.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340053TrackInfoErrorRunnable implements Runnable {
  final Audio340053 audio;
  
  Audio340053TrackInfoErrorRunnable(Audio340053 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Removes dialog 3 and shows the message.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
