/*
 * Opens dialog 2 for an item with no fetched track info, after removing dialog 3 and clearing
 * infoTask and pendingTrack. Artist, album, year and shoutcast are blanked.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339977ShowTrackInfoRunnable
  implements Runnable
{
  final Audio339977 owner;
  final AudioItem item;
  
  Audio339977ShowTrackInfoRunnable(Audio339977 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.infoTask = null;
    owner.pendingTrack = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    // Set before showDialog(2), so the flag is already true when the dialog is requested.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
