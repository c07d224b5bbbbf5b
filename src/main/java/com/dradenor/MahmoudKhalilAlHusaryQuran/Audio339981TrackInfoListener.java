/*
 * Fills Audio339981's info fields from a TrackInfo result and opens dialog 2: dialog 3 is closed
 * and pendingTask cleared first, title and description always come from the item, and pendingItem
 * is cleared just before the dialog is shown.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339981TrackInfoListener implements TrackInfoListener {
   final Audio339981 outer;
   final AudioItem item;

   Audio339981TrackInfoListener(Audio339981 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.pendingTask = null;
      this.outer.infoTitle = this.item.title;
      // A null result leaves artist, album and year blank rather than stale.
      if (trackInfo != null) {
         this.outer.infoArtist = trackInfo.artist;
         this.outer.infoAlbum = trackInfo.album;
         this.outer.infoYear = trackInfo.year;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoYear = "";
      }

      this.outer.infoShoutcast = "";
      this.outer.infoDescription = this.item.description;
      this.outer.infoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.pendingItem = null;
      this.outer.showDialog(2);
   }
}
