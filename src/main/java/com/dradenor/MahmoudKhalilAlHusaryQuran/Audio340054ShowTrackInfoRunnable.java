/*
 * Fallback display for one AudioItem: it removes dialog 3, fills title and description from the
 * item, blanks the other track-info fields, zeroes the scroll and shows dialog 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340054ShowTrackInfoRunnable
implements Runnable {

  final Audio340054 owner;
  final AudioItem item;

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Both infoTask and pendingTrackItem are cleared before any field is written.
    owner.infoTask = null;
    owner.pendingTrackItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  Audio340054ShowTrackInfoRunnable(Audio340054 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
}
