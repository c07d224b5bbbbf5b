package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340013$17 implements TrackInfoCallback {
   final Audio340013 this$0;
   final AudioItem item;

   Audio340013$17(Audio340013 activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Removes dialog 3 before dialog 2 is shown at the end.
      this.this$0.removeDialog(3);
      Audio340013.access$4700(this.this$0);
      this.this$0.trackInfoTitle = this.item.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      Audio340013.access$4500(this.this$0);
      // Set before showDialog(2).
      this.this$0.trackInfoShowing = true;
      Audio340013.access$5000(this.this$0);
      this.this$0.showDialog(2);
   }
}
