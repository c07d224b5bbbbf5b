package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340059ShowTrackInfoRunnable implements Runnable {
  final Audio340059 this$0;
  
  final AudioItem val$item;
  
  Audio340059ShowTrackInfoRunnable(Audio340059 paramAudio340059, AudioItem paramAudioItem) {
    this.this$0 = paramAudio340059;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    // Fallback display with only the item's title and description. Every other field is blanked.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.gettingTrackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
