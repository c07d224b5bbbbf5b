package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339991TrackInfoListener
  implements TrackInfoListener
{
  final Audio339991 this$0;
  final AudioItem val$item;
  
  Audio339991TrackInfoListener(Audio339991 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Without a lookup result the fields are blanked rather than left null or left with the
      // previous track's values.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared, whether or not a lookup result arrived.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
