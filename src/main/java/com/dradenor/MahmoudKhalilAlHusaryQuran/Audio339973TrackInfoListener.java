package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339973TrackInfoListener implements TrackInfoListener {
    final Audio339973 owner;
    final AudioItem item;

    Audio339973TrackInfoListener(Audio339973 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The task is cleared first and every field is set, so nothing from an earlier track remains.
     * A null trackInfo leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The scroll offset is reset before the flag is set and dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
