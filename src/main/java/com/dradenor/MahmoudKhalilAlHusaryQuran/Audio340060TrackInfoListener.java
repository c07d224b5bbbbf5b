package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340060TrackInfoListener implements TrackInfoListener {

  final Audio340060 activity;
  final AudioItem item;

  Audio340060TrackInfoListener(Audio340060 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Null track info leaves artist, album and year (trackGenre) empty. All fields, including
    // trackInfoReady, are set before gettingTrackInfoItem is cleared and the dialog is shown.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackTitle = item.title;
    if (trackinfo != null) {
      activity.trackArtist = trackinfo.artist;
      activity.trackAlbum = trackinfo.album;
      activity.trackGenre = trackinfo.year;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.trackInfoReady = true;
    activity.gettingTrackInfoItem = null;
    activity.showDialog(2);
  }
}
