package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340087TrackInfoListener implements TrackInfoListener {
    Audio340087TrackInfoListener(Audio340087 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(com.dradenor.MahmoudKhalilAlHusaryQuran.TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // With null info, artist, album and year are set to empty strings, so earlier values never
        // appear. Title and description always come from the item.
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
        // The views are refreshed before dialog 2 is shown, so it opens with the new values.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio340087 owner;
    final AudioItem item;
}
