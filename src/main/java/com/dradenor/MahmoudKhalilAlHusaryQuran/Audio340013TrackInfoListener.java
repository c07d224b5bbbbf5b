package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340013TrackInfoListener implements TrackInfoListener {
   final Audio340013 this$0;
   final AudioItem item;

   Audio340013TrackInfoListener(Audio340013 activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Removes dialog 3 before dialog 2 is shown at the end.
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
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
      this.this$0.trackInfoScrollY = 0;
      // Set before showDialog(2).
      this.this$0.showingTrackInfo = true;
      this.this$0.pendingItem = null;
      this.this$0.showDialog(2);
   }
}
