package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340055TrackInfoListener implements TrackInfoListener
{

    final Audio340055 audio;
    final AudioItem item;

    /**
     * Title and description always come from item. Artist, album and year come from trackInfo, or
     * are blank when it is null. All fields are set before the scroll offset is reset and
     * showDialog(2) runs.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }

    Audio340055TrackInfoListener(Audio340055 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
