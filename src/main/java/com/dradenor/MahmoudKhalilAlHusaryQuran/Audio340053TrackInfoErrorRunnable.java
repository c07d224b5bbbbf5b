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
    // Removes dialog 3 and shows the message with duration 1 (Toast.LENGTH_LONG).
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
