/*
 * Shows the track-info dialog with only what the item itself holds: after closing dialog 3 and
 * clearing pendingTask and pendingItem, it copies the item's title and description, blanks artist,
 * album, year and shoutcast, resets infoScrollY to 0, marks the info as showing and opens dialog
 * 2.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339981ShowTrackInfoRunnable implements Runnable {
   final Audio339981 outer;
   final AudioItem item;

   Audio339981ShowTrackInfoRunnable(Audio339981 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.pendingTask = null;
      this.outer.pendingItem = null;
      // Set after the pending item is cleared; the fields are filled in before dialog 2 is shown.
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
      this.outer.infoShoutcast = "";
      this.outer.infoDescription = this.item.description;
      this.outer.infoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
