package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Forwards download results to the owner and keeps the HTML for some status codes.
 */
final class Audio340054DownloadListener
implements StreamInfoTask.DownloadListener {

  final Audio340054 owner;
  final AudioItem item;

  @Override
  public final void onResult(DownloadResult result) {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -1 and -3 keep the URL in lastFailedUrl; every other code is ignored.
    switch (code) {
    default:
      return;
    case -1:
    case -3:
      owner.lastFailedUrl = url;
      return;
    }
  }

  Audio340054DownloadListener(Audio340054 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
}
