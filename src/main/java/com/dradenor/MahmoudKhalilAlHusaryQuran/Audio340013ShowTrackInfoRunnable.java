package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340013ShowTrackInfoRunnable implements Runnable {
   final Audio340013 this$0;
   final AudioItem item;

   Audio340013ShowTrackInfoRunnable(Audio340013 activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   /**
    * Fallback without track info: title and description come from the item and the other fields
    * are blanked. Here pendingItem is cleared before the fields are filled.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
      this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
