/*
 * Turns the result of a track info lookup for the item bound at construction into the activity's
 * track-info fields, then opens dialog 2. The title comes from the item, and artist, album and
 * year come from the lookup when it returned any.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339995TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio339995 audio;

    Audio339995TrackInfoListener(Audio339995 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 shows the details.
        this.audio.removeDialog(3);
        // infoTask is cleared because this lookup has delivered its result.
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo means the lookup found nothing, so the three fields are blanked instead
        // of keeping an earlier track's values.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared. The description always comes from the item.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // Here pendingItem is cleared last, after the fields are set.
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
