/*
 * Lookup callback for an Audio340002 screen, bound to one item at construction. onTrackInfo closes
 * dialog 3, clears infoTask and fills the track-info fields. The title and description come from
 * the item, and artist, album and year come from the result.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340002TrackInfoListener implements TrackInfoListener {
    
    final Audio340002 audio;
    final AudioItem item;

    Audio340002TrackInfoListener(Audio340002 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;

        this.audio.trackInfoTitle = this.item.title;

        // A null result still opens dialog 2. In that case artist, album and year are blank, so
        // only the item's own title and description are shown.
        if(info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;


        // The scroll is reset and the pending item cleared before dialog 2 is shown with the new
        // fields.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
