package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340059TrackInfoListener implements TrackInfoListener {
  final Audio340059 this$0;
  
  final AudioItem val$item;
  
  Audio340059TrackInfoListener(Audio340059 paramAudio340059, AudioItem paramAudioItem) {
    this.this$0 = paramAudio340059;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null TrackInfo blanks artist, album and year so values from an earlier track do not show.
    // Title and description always come from the item.
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.gettingTrackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
