/*
 * Shows dialog 2 for an item that has no fetched tags. It removes dialog 3, clears the task and
 * the pending item, takes the title and description from the item, blanks artist, album, year and
 * Shoutcast text, resets the scroll and marks the info as showing.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339991ShowTrackInfoRunnable
  implements Runnable
{
  final Audio339991 audio;
  final AudioItem item;
  
  Audio339991ShowTrackInfoRunnable(Audio339991 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    // Cleared here before the fields are filled, unlike the listener path.
    this.audio.pendingTrackInfoItem = null;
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
