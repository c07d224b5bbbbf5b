/*
 * Copies a finished TrackInfo lookup into the owner's track-info fields and opens dialog 2, after
 * removing dialog 3 and clearing infoTask. Title and description come from the item, and shoutcast
 * is always blank.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340054TrackInfoListener
implements TrackInfoListener {

  final Audio340054 owner;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.infoTask = null;
    owner.trackInfoTitle = item.title;
    // A null trackInfo leaves artist, album and year as empty strings.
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
    owner.showingTrackInfo = true;
    // pendingTrackItem is cleared after showingTrackInfo is set, right before showDialog(2).
    owner.pendingTrackItem = null;
    owner.showDialog(2);
  }

  Audio340054TrackInfoListener(Audio340054 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
}
