package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340055ShowTrackInfoRunnable
    implements Runnable
{

    final Audio340055 audio;
    final AudioItem item;

    /**
     * Title and description come from item and every other field is blank. The fields are set
     * before the scroll offset is reset and showDialog(2) runs.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio340055ShowTrackInfoRunnable(Audio340055 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
