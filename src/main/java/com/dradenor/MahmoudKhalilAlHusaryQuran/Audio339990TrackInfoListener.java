/*
 * Handles a finished track-info fetch for an Audio339990 screen. It removes dialog 3, clears
 * trackInfoTask and fills the owner's info fields, with title and path from the captured item and
 * artist, album and year from the result, then shows dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339990TrackInfoListener
  implements TrackInfoListener
{
  final Audio339990 owner;
  final AudioItem item;

  Audio339990TrackInfoListener(Audio339990 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.infoTitle = this.item.title;
    // A null result leaves artist, album and comment as empty strings, not null.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoComment = trackInfo.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoComment = "";
    }
    this.owner.infoNotes = "";
    this.owner.infoPath = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // Set only after every info field is filled, before showDialog(2).
    this.owner.infoReady = true;
    this.owner.gettingTrackInfoItem = null;
    this.owner.showDialog(2);
  }
}
