/*
 * Callback that closes dialog 3 on its Audio339998 activity, copies the item's title and
 * description plus any artist, album and year from the result into the track-info fields, clears
 * the pending item and shows dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339998TrackInfoListener
  implements TrackInfoListener
{
  final Audio339998 outer;
  final AudioItem item;

  Audio339998TrackInfoListener(Audio339998 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null trackInfo stores empty strings for artist, album and year instead of nulls, so later
    // length checks on these fields do not fail.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.gettingTrackInfoItem = null;
    this.outer.showDialog(2);
  }
}
