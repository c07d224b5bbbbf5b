package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340030ShowTrackInfoRunnable implements Runnable
{

    final Audio340030 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio340030ShowTrackInfoRunnable(Audio340030 audio34003, AudioItem audioitem)
    {
        this.this$0 = audio34003;
        val$item = audioitem;
    }
}
