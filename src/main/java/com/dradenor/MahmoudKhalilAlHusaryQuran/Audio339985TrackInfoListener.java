/*
 * Shows track info that was looked up for one item. It removes dialog 3, clears the info task, and
 * copies the item's title and description plus the info's artist, album and year into the
 * activity's fields. Then it clears the pending item and opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339985TrackInfoListener implements TrackInfoListener {
    final Audio339985 activity;
    final AudioItem item;

    Audio339985TrackInfoListener(Audio339985 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year, so values from an earlier item never carry
        // over into this dialog.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoYear = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoArtist = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All track info fields are set before the scroll offset is reset and before
        // showingTrackInfo and showDialog(2).
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
