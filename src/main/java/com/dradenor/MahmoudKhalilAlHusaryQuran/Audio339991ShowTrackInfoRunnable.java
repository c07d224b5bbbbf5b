package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339991ShowTrackInfoRunnable
  implements Runnable
{
  final Audio339991 this$0;
  final AudioItem val$item;
  
  Audio339991ShowTrackInfoRunnable(Audio339991 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    // Fills the same fields as a missing lookup result, but only title and description come from
    // the item.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    // Cleared here before the fields are filled, unlike the listener path.
    this.this$0.pendingTrackInfoItem = null;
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
