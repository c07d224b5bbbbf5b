package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340060$17 implements TrackInfoCallback {

  final Audio340060 activity;
  final AudioItem item;

  Audio340060$17(Audio340060 audio340060, AudioItem audioitem) {
    activity = audio340060;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Null track info leaves artist, album and genre empty. All fields, including trackInfoReady,
    // are set before access$5000 runs and the dialog is shown.
    activity.removeDialog(3);
    Audio340060.access$4700(activity);
    activity.trackTitle = item.title;
    if (trackinfo != null) {
      activity.trackArtist = trackinfo.artist;
      activity.trackAlbum = trackinfo.album;
      activity.trackGenre = trackinfo.genre;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackDescription = item.description;
    Audio340060.access$4500(activity);
    activity.trackInfoReady = true;
    Audio340060.access$5000(activity);
    activity.showDialog(2);
  }
}
