package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340030TrackInfoErrorRunnable implements Runnable
{

    final Audio340030 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
       // A duration of 1 is Toast.LENGTH_LONG.
       Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio340030TrackInfoErrorRunnable(Audio340030 audio34003)
    {
        this.this$0 = audio34003;
    }
}
