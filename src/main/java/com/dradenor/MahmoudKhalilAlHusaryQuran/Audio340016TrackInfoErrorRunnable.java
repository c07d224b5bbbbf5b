package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340016TrackInfoErrorRunnable
    implements Runnable
{

    final Audio340016 this$0;

    Audio340016TrackInfoErrorRunnable(Audio340016 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A long toast replaces the track info dialog after the progress dialog is removed.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
