/*
 * Routes download callbacks for one AudioItem to the Audio340060 activity: a result goes to
 * showTrackInfo, and an error may record the failing URL.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340060DownloadListener implements StreamInfoTask.DownloadListener {
  
  final Audio340060 activity;
  final AudioItem item;


  Audio340060DownloadListener(Audio340060 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult resp) {
    // Pairs the response with the item captured at construction.
    activity.showTrackInfo(item, resp);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 record the URL; all other codes are ignored.
    if (code == -3 || code == -1) {
      activity.lastLoadedUrl = url;
    }
  }
}
