package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339992$17 implements TrackInfoListener {
   final Audio339992 activity;
   final AudioItem item;

   Audio339992$17(Audio339992 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      Audio339992 audio = this.activity;

      audio.removeDialog(3);
      Audio339992.cancelTrackInfoTimeout(audio);
      audio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }

      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = this.item.description;
      Audio339992.updateTrackInfoText(audio);
      audio.showingTrackInfo = true;
      Audio339992.resetTrackInfoDialog(audio);
      audio.showDialog(2);
   }
}
