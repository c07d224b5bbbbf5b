/*
 * Shows dialog 2 for one item without a fetch result. After removing dialog 3 and clearing the
 * task and the pending item, it fills the title and description from the item, blanks the other
 * info fields, resets the scroll and sets showingTrackInfo.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339992ShowTrackInfoRunnable implements Runnable {
   final Audio339992 activity;
   final AudioItem item;

   Audio339992ShowTrackInfoRunnable(Audio339992 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      Audio339992 audio = this.activity;

      audio.removeDialog(3);
      audio.trackInfoTask = null;
      audio.pendingTrackItem = null;
      audio.trackInfoTitle = this.item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = this.item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
