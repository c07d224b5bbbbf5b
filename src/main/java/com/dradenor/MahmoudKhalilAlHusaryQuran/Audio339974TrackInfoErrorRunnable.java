package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio339974TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio339974 this$0;

    Audio339974TrackInfoErrorRunnable(Audio339974 audio339974) {
        this.this$0 = audio339974;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
