package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340055ShowTrackInfoRunnable
    implements Runnable
{

    final Audio340055 this$0;
    final AudioItem item;

    /**
     * Title and description come from item and every other field is blank. The fields are set
     * before the scroll offset is reset and showDialog(2) runs.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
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

    Audio340055ShowTrackInfoRunnable(Audio340055 audio340055, AudioItem audioitem)
    {
        super();
        this$0 = audio340055;
        item = audioitem;
    }
}
