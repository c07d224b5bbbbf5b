package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340016TrackInfoListener
    implements TrackInfoListener
{

    final AudioItem item;
    final Audio340016 this$0;

    Audio340016TrackInfoListener(Audio340016 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year left empty. The
        // title and description always come from the item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is already true when that dialog is built.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }

}
