package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Fills the track info fields once the info for the item has loaded, then swaps dialog 3 for
 * dialog 2.
 */
final class Audio340008TrackInfoListener
  implements TrackInfoListener
{
  final Audio340008 this$0;
  final AudioItem val$item;

  Audio340008TrackInfoListener(Audio340008 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // The title and description always come from the item. Artist, album and year become empty
    // strings when info is null.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.gettingTrackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
