package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340000TrackInfoErrorRunnable implements Runnable {
    final Audio340000 this$0;

    Audio340000TrackInfoErrorRunnable(Audio340000 audio340000) {
        this.this$0 = audio340000;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
