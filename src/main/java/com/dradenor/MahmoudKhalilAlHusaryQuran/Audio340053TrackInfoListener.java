/*
 * Applies a finished TrackInfo lookup for one item to the owner and shows dialog 2. Dialog 3 is
 * removed and trackInfoTask cleared first. Title and description always come from the item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340053TrackInfoListener implements TrackInfoListener {
  final Audio340053 audio;
  
  final AudioItem item;
  
  Audio340053TrackInfoListener(Audio340053 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // Example: a null info gives artist, album and year as "" while the title still comes from the
    // item.
    if (info != null) {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    } 
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // trackInfoItem is cleared here, after showingTrackInfo is set and before the dialog opens.
    this.audio.trackInfoItem = null;
    this.audio.showDialog(2);
  }
}
