package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340052TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio340052 this$0;

    Audio340052TrackInfoErrorRunnable(Audio340052 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed before the toast is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
