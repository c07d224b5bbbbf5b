/*
 * Takes the result of a track-info fetch for one item and fills the activity's trackInfo fields
 * before showing dialog 2. Title and description always come from the item, while artist, album
 * and year come from info when it is present.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340013TrackInfoListener implements TrackInfoListener {
   final Audio340013 audio;
   final AudioItem item;

   Audio340013TrackInfoListener(Audio340013 activity, AudioItem item) {
      this.audio = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Removes dialog 3 before dialog 2 is shown at the end.
      this.audio.removeDialog(3);
      this.audio.infoTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null info blanks these three fields, so values left from an earlier item are not shown.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      // Set before showDialog(2).
      this.audio.showingTrackInfo = true;
      this.audio.pendingItem = null;
      this.audio.showDialog(2);
   }
}
