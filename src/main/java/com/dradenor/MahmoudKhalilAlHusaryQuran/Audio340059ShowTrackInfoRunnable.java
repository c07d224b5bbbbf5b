/*
 * Removes dialog 3 from the Audio340059 it holds, clears that activity's pending info task and
 * item, copies the item's title and description into its track-info fields, then shows dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340059ShowTrackInfoRunnable implements Runnable {
  final Audio340059 audio;
  
  final AudioItem item;
  
  Audio340059ShowTrackInfoRunnable(Audio340059 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Fallback display with only the item's title and description. Every other field is blanked.
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.gettingTrackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // Every field, including showingTrackInfo, is set before showDialog(2), so all of them are in
    // place when that call runs.
    this.audio.showDialog(2);
  }
}
