/*
 * Takes the metadata fetched for one item, copies it into the owning player's track-info fields
 * and opens dialog 2 to show them. A null result blanks artist, album and year, while the title
 * and description still come from the item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340037TrackInfoListener
  implements TrackInfoListener
{
  final Audio340037 owner;
  final AudioItem item;
  
  Audio340037TrackInfoListener(Audio340037 player, AudioItem item) {
      this.owner = player;
      this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo track) {
      // Dialog 3 is dismissed before dialog 2 shows the details.
      this.owner.removeDialog(3);
      this.owner.infoTask = null;
      this.owner.trackInfoTitle = this.item.title;
      if (track != null) {
          this.owner.trackInfoArtist = track.artist;
          this.owner.trackInfoAlbum = track.album;
          this.owner.trackInfoYear = track.year;
      }
      else {
          this.owner.trackInfoArtist = "";
          this.owner.trackInfoAlbum = "";
          this.owner.trackInfoYear = "";
      }
      // Always blanked here, so a value left by an earlier lookup does not appear for this item.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      
      // Set before pendingItem is cleared and showDialog is called.
      this.owner.showingTrackInfo = true;
      this.owner.pendingItem = null;
      this.owner.showDialog(2);
  }
}
