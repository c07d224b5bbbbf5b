/*
 * Copies fetched TrackInfo for one item into Audio340074's trackInfo fields and shows dialog 2
 * after removing dialog 3. Title and description come from the item, artist, album and year from
 * the TrackInfo when it is present, and the shoutcast text is always emptied.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340074TrackInfoListener implements TrackInfoListener {
    final Audio340074 owner;
    final AudioItem item;

    Audio340074TrackInfoListener(Audio340074 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        // trackInfoTask is cleared first, because this callback ends the fetch it held.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // No metadata -- nothing to show
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields are filled first, then the scroll offset is reset, the pending item cleared and
        // dialog 2 shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
