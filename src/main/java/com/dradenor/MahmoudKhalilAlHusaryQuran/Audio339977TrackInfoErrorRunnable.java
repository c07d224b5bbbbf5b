package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339977TrackInfoErrorRunnable
  implements Runnable
{
  final Audio339977 owner;
  
  Audio339977TrackInfoErrorRunnable(Audio339977 audio)
  {
    owner = audio;
  }
  
  @Override
  public final void run() {
    // Closes dialog 3 first. Duration 1 equals Toast.LENGTH_LONG.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
