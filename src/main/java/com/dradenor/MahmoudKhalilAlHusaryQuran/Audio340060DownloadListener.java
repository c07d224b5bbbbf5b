package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340060DownloadListener implements StreamInfoTask.DownloadListener {
  
  final Audio340060 activity;
  final AudioItem item;


  Audio340060DownloadListener(Audio340060 audio340060, AudioItem audioitem) {
    activity = audio340060;
    item = audioitem;
  }

  @Override
  public final void onResult(DownloadResult resp) {
    activity.showTrackInfo(item, resp);
  }

  @Override
  public final void onError(String filename, int error) {
    // Only error codes -3 and -1 record the filename; all other codes are ignored.
    if (error == -3 || error == -1) {
      activity.errorFilename = filename;
    }
  }
}
