package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340053TrackInfoErrorRunnable implements Runnable {
  final Audio340053 this$0;
  
  Audio340053TrackInfoErrorRunnable(Audio340053 this$0) {
    this.this$0 = this$0;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Removes dialog 3 and shows the message with duration 1 (Toast.LENGTH_LONG).
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
