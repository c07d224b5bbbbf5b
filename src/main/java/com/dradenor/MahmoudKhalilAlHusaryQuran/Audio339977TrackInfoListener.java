/*
 * Applies fetched track info for one item to the owner's fields, then replaces dialog 3 with
 * dialog 2. infoTask is cleared at the start and pendingTrack just before showing.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339977TrackInfoListener
  implements TrackInfoListener
{
  final Audio339977 owner;
  final AudioItem item;
  
  Audio339977TrackInfoListener(Audio339977 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.infoTask = null;
    owner.trackInfoTitle = item.title;
    // A null trackInfo yields empty artist, album and year, so the dialog still opens with the
    // item's title and description.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTrack = null;
    owner.showDialog(2);
  }
}
