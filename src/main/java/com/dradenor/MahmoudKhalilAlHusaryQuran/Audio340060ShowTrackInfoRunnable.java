package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340060ShowTrackInfoRunnable implements Runnable {

  final Audio340060 activity;
  final AudioItem item;

  Audio340060ShowTrackInfoRunnable(Audio340060 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Fills the same fields as the track-info callback but leaves them empty. Here
    // gettingTrackInfoItem is cleared before trackInfoReady is set.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.gettingTrackInfoItem = null;
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackComment = "";
    activity.trackDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
