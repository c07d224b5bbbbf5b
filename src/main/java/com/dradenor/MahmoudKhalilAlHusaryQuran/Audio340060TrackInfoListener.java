package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340060TrackInfoListener implements TrackInfoListener {

  final Audio340060 activity;
  final AudioItem item;

  Audio340060TrackInfoListener(Audio340060 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Null track info leaves artist, album and year empty. All fields, including
    // trackInfoReady, are set before gettingTrackInfoItem is cleared and the dialog is shown.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackTitle = item.title;
    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackComment = "";
    activity.trackDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.trackInfoReady = true;
    activity.gettingTrackInfoItem = null;
    activity.showDialog(2);
  }
}
