/*
 * Runnable that, when run, closes dialog 3 on its Audio339998 activity, clears the pending task
 * and item, fills the track-info fields from the item alone with empty artist, album, year and
 * status, and shows dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339998ShowTrackInfoRunnable
  implements Runnable
{
  final Audio339998 outer;
  final AudioItem item;

  Audio339998ShowTrackInfoRunnable(Audio339998 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.gettingTrackInfoItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
