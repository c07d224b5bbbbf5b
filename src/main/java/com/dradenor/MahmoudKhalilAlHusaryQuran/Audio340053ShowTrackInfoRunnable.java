/*
 * Shows dialog 2 for one AudioItem with no lookup result. Only its title and description are used,
 * and artist, album, year and shoutcast are set to empty strings.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340053ShowTrackInfoRunnable implements Runnable {
  final Audio340053 audio;
  
  final AudioItem item;
  
  Audio340053ShowTrackInfoRunnable(Audio340053 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Dialog 3 goes first, then trackInfoTask and trackInfoItem are cleared, before any displayed
    // field is written.
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
