/*
 * Completes a track-info fetch on Audio339991. Dialog 3 is removed and the task dropped, the title
 * and description come from the captured item and artist, album and year from the result, the
 * Shoutcast text is blanked and the scroll reset, and dialog 2 is shown after the pending item is
 * cleared.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339991TrackInfoListener
  implements TrackInfoListener
{
  final Audio339991 audio;
  final AudioItem item;
  
  Audio339991TrackInfoListener(Audio339991 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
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
    this.audio.pendingTrackInfoItem = null;
    this.audio.showDialog(2);
  }
}
