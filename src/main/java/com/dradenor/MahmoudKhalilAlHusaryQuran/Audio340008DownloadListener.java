/*
 * Carries a StreamInfoTask download back to its Audio340008 screen: a result goes, with the stored
 * item, to showTrackInfo, and an error may record the URL in lastFailedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340008DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Audio340008 audio;
  final AudioItem item;

  Audio340008DownloadListener(Audio340008 activity, AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // keep the url only for codes -3 and -1
    if ((code == -3) || (code == -1))
      this.audio.lastFailedUrl = url;
  }
}
