package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340055TrackInfoErrorRunnable
    implements Runnable
{

    final Audio340055 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Shown after dialog 3 is removed. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio340055TrackInfoErrorRunnable(Audio340055 audio340055)
    {
        super();
        this$0 = audio340055;
    }
}
