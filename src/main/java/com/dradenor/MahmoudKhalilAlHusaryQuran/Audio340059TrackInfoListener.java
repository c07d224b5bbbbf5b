/*
 * Receives parsed track metadata for one AudioItem and applies it to an Audio340059 screen. It
 * closes dialog 3, clears the pending task and item, and takes title and description from the
 * item. Artist, album and year come from the info, or are empty strings when info is null. It then
 * resets the scroll offset, sets showingTrackInfo and opens dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340059TrackInfoListener implements TrackInfoListener {
  final Audio340059 audio;
  
  final AudioItem item;
  
  Audio340059TrackInfoListener(Audio340059 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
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
    this.audio.gettingTrackInfoItem = null;
    this.audio.showDialog(2);
  }
}
