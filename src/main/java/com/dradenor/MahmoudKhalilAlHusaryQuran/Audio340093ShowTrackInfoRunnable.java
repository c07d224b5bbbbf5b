/*
 * Runnable that closes dialog 3, clears the owner's pending track-info task and item, and fills
 * the track-info fields from the item's title and description only, leaving artist, album, year
 * and shoutcast empty, then opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340093ShowTrackInfoRunnable
  implements Runnable
{
  final Audio340093 owner;
  final AudioItem item;

  Audio340093ShowTrackInfoRunnable(Audio340093 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.gettingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.trackInfoShowing = true;
    owner.showDialog(2);
  }
}
