package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class ResetTrackInfoRunnable implements Runnable {
    final Audio339980 outer;

    final AudioItem item;

    ResetTrackInfoRunnable(Audio339980 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.infoLoadTask = null;
        // Unlike Audio339980TrackInfoListener, the pending item is cleared before the fields are
        // filled. Only the title and description are kept.
        outer.pendingTrackInfoItem = null;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
