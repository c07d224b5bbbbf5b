package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339974$18 implements Runnable {
    final /* synthetic */ Audio339974 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio339974$18(Audio339974 audio339974, AudioItem audioItem) {
        this.this$0 = audio339974;
        this.val$a = audioItem;
    }

    /**
     * Used when no track info is available: only the title and path are filled, and the other
     * fields are cleared.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio339974.access$4700(this.this$0);
        // Here this call comes before the fields are set, whereas the track-info listener makes it
        // after.
        Audio339974.access$5000(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$a.path;
        Audio339974.access$4500(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
