package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340013ShowTrackInfoRunnable implements Runnable {
   final Audio340013 audio;
   final AudioItem item;

   Audio340013ShowTrackInfoRunnable(Audio340013 activity, AudioItem item) {
      this.audio = activity;
      this.item = item;
   }

   /**
    * Fallback without track info: title and description come from the item and the other fields
    * are blanked. Here pendingItem is cleared before the fields are filled.
    */
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.infoTask = null;
      this.audio.pendingItem = null;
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
