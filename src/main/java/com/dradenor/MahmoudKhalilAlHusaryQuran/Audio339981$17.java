package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * On loaded track info, swaps dialog 3 for dialog 2 after filling in the info fields.
 */
final class Audio339981$17 implements TrackInfoListener {
   final Audio339981 outer;
   final AudioItem item;

   Audio339981$17(Audio339981 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onInfoLoaded(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      Audio339981.access$4700(this.outer);
      this.outer.infoTitle = this.item.title;
      // Null info leaves artist, album and year empty, not null, while the title and description
      // still come from the item.
      if (trackInfo != null) {
         this.outer.infoArtist = trackInfo.artist;
         this.outer.infoAlbum = trackInfo.album;
         this.outer.infoYear = trackInfo.year;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoYear = "";
      }

      // Cleared on every load so that no value from an earlier track is shown.
      this.outer.infoShoutcast = "";
      this.outer.infoDescription = this.item.description;
      Audio339981.access$4500(this.outer);
      this.outer.showingTrackInfo = true;
      Audio339981.access$5000(this.outer);
      this.outer.showDialog(2);
   }
}
