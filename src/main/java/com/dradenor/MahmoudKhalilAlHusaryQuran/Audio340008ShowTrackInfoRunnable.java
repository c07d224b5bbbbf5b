package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Fallback that shows only the item's title and description. The pending item is cleared before
 * the fields are filled.
 */
final class Audio340008ShowTrackInfoRunnable
  implements Runnable
{
  final Audio340008 audio;
  final AudioItem item;

  Audio340008ShowTrackInfoRunnable(Audio340008 activity, AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.gettingTrackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
