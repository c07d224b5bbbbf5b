package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339990ShowTrackInfoRunnable
  implements Runnable
{
  final Audio339990 owner;
  final AudioItem item;

  Audio339990ShowTrackInfoRunnable(Audio339990 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Fallback with no track info. It fills the same fields as the listener's null case, but
    // the pending item is cleared before they are set.
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.gettingTrackInfoItem = null;
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoComment = "";
    this.owner.infoNotes = "";
    this.owner.infoPath = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.infoReady = true;
    this.owner.showDialog(2);
  }
}
