/*
 * Takes a TrackInfo result for one AudioItem, copies it into the owner's track-info fields along
 * with the item's title and description, then closes dialog 3 and opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340093TrackInfoListener
  implements TrackInfoListener
{
  final Audio340093 owner;
  final AudioItem item;

  Audio340093TrackInfoListener(Audio340093 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    // A null trackInfo still opens dialog 2, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.trackInfoShowing = true;
    owner.gettingTrackInfoItem = null;
    owner.showDialog(2);
  }
}
