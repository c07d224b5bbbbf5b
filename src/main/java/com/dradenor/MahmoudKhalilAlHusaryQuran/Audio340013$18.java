package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340013$18 implements Runnable {
   final Audio340013 this$0;
   final AudioItem item;

   Audio340013$18(Audio340013 activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   /**
    * Fallback without track info: title and description come from the item and the other fields
    * are blanked. Here access$5000 runs before the fields are filled.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio340013.access$4700(this.this$0);
      Audio340013.access$5000(this.this$0);
      this.this$0.trackInfoTitle = this.item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      Audio340013.access$4500(this.this$0);
      this.this$0.trackInfoShowing = true;
      this.this$0.showDialog(2);
   }
}
