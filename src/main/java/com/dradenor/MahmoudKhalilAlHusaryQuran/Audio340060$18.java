package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340060$18 implements Runnable {

  final Audio340060 activity;
  final AudioItem item;

  Audio340060$18(Audio340060 audio340060, AudioItem audioitem) {
    activity = audio340060;
    item = audioitem;
  }

  @Override
  public final void run() {
    // Fills the same fields as the track-info callback but leaves them empty. Here access$5000
    // runs before trackInfoReady is set.
    activity.removeDialog(3);
    Audio340060.access$4700(activity);
    Audio340060.access$5000(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackDescription = item.description;
    Audio340060.access$4500(activity);
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
