/*
 * Receives the fetched TrackInfo for one AudioItem and copies it into the owner's trackInfo
 * fields, then shows dialog 2. Title and description always come from the item, and the shoutcast
 * field is always blank. The pending task and item are cleared, and showingTrackInfo is set.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340087TrackInfoListener implements TrackInfoListener {
    Audio340087TrackInfoListener(Audio340087 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(com.dradenor.MahmoudKhalilAlHusaryQuran.TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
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
        // The scroll offset is reset before dialog 2 is shown, so it opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfoItem = null;
        owner.showDialog(2);
    }

    final Audio340087 owner;
    final AudioItem item;
}
