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
        Audio339980.resetTrackInfo(outer);
        // Unlike TrackInfoLoadListener, the dialog is prepared before the fields are filled. Only
        // the title and description are kept.
        Audio339980.prepareTrackInfoDialog(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio339980.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
