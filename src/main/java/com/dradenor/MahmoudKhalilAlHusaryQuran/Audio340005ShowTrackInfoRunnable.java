package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340005ShowTrackInfoRunnable implements Runnable {
    final Audio340005 audio;
    final AudioItem track;
    
    Audio340005ShowTrackInfoRunnable(Audio340005 activity, AudioItem audioItem) {
        audio = activity;
        track = audioItem;
    }
    
    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the track's title and description. Unlike the
        // listener, pendingItem is cleared before the fields are filled.
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = track.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = track.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
