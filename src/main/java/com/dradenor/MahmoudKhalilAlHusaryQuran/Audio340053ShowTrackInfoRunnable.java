package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Shows only the title and description of the captured item. The other fields are blanked so
 * earlier values don't carry over.
 */
final class Audio340053ShowTrackInfoRunnable implements Runnable {
  final Audio340053 this$0;
  
  final AudioItem val$a;
  
  Audio340053ShowTrackInfoRunnable(Audio340053 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$a = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
