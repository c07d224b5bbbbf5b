package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Fills the track info fields for the captured item, removes dialog 3 and shows dialog 2.
 */
final class Audio340053TrackInfoListener implements TrackInfoListener {
  final Audio340053 this$0;
  
  final AudioItem val$a;
  
  Audio340053TrackInfoListener(Audio340053 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$a = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$a.title;
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      // Blanked rather than left alone, so values from a previously shown track don't appear.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
