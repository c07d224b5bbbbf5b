/*
 * Fills the activity's track-info fields from a lookup result for one item, then swaps dialog 3
 * for dialog 2 showing them.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339992TrackInfoListener implements TrackInfoListener {
   final Audio339992 activity;
   final AudioItem item;

   Audio339992TrackInfoListener(Audio339992 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      Audio339992 audio = this.activity;

      audio.removeDialog(3);
      audio.trackInfoTask = null;
      audio.trackInfoTitle = this.item.title;
      // A null result still opens the dialog: artist, album and year become empty strings so an
      // earlier track's values do not linger.
      if(trackInfo != null) {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }

      // Blanked whatever the result holds.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = this.item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.pendingTrackItem = null;
      audio.showDialog(2);
   }
}
