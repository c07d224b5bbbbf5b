package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340016ShowTrackInfoRunnable
    implements Runnable
{

	final AudioItem item;
    final Audio340016 this$0;

    Audio340016ShowTrackInfoRunnable(Audio340016 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
