package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340030TrackInfoListener implements TrackInfoListener
{

    final Audio340030 this$0;
    final AudioItem val$item;

    Audio340030TrackInfoListener(Audio340030 audio34003, AudioItem audioitem)
    {
        this.this$0 = audio34003;
        val$item = audioitem;
    }
    
	@Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackTitle = val$item.title;
        // With no track info, the artist, album and year fields become empty strings, never null.
        if (trackinfo != null)
        {
        	this$0.trackArtist = trackinfo.artist;
        	this$0.trackAlbum = trackinfo.album;
        	this$0.trackYear = trackinfo.year;
        } else
        {
        	this$0.trackArtist = "";
        	this$0.trackAlbum = "";
        	this$0.trackYear = "";
        }
        // The shoutcast field is always cleared for an item.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // This flag is set before showDialog, so the dialog is built with it already true.
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
