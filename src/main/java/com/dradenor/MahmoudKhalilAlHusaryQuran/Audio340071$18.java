package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340071$18 implements Runnable {
    final Audio340071 outer;
    final AudioItem item;

    Audio340071$18(Audio340071 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelWaitForInfoDialog();
        outer.cancelDialogTimer();

        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        outer.getCurrentPosition();
        outer.trackInfoShowing = true;

        outer.showDialog(2);
    }
}
