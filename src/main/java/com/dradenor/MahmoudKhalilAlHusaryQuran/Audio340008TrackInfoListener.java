/*
 * Receives the result of a track-info lookup for one item and copies it into the Audio340008
 * screen's track-info fields, then swaps the progress dialog (id 3) for the info dialog (id 2). A
 * null info leaves artist, album and year empty, and the title and description always come from
 * the item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340008TrackInfoListener
  implements TrackInfoListener
{
  final Audio340008 audio;
  final AudioItem item;

  Audio340008TrackInfoListener(Audio340008 activity, AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.gettingTrackInfoItem = null;
    this.audio.showDialog(2);
  }
}
