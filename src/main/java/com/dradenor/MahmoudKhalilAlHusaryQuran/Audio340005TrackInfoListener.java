/*
 * Callback for a finished track-info lookup on an Audio340005 activity: it removes dialog 3,
 * clears currentTask, copies the item's title and description and the result's artist, album and
 * year into the activity, sets trackInfoShowing, clears pendingItem and shows dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340005TrackInfoListener implements TrackInfoListener {
    final Audio340005 audio;
    final AudioItem track;
    
    Audio340005TrackInfoListener(Audio340005 activity, AudioItem audioItem) {
        audio = activity;
        track = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo newTrackInfo) {
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.trackInfoTitle = track.title;
        // A null result blanks artist, album and year, so only title and description show.
        if (newTrackInfo != null) {
            audio.trackInfoArtist = newTrackInfo.artist;
            audio.trackInfoAlbum = newTrackInfo.album;
            audio.trackInfoYear = newTrackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = track.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
