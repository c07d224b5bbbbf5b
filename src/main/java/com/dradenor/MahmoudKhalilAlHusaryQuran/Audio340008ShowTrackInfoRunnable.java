package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Fallback that shows only the item's title and description. The pending item is cleared before
 * the fields are filled.
 */
final class Audio340008ShowTrackInfoRunnable
  implements Runnable
{
  final Audio340008 this$0;
  final AudioItem val$item;

  Audio340008ShowTrackInfoRunnable(Audio340008 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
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
