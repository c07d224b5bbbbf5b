package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Passes download results to the outer activity and keeps the url of some errors.
 */
final class Audio339998DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Audio339998 outer;
  final AudioItem item;

  Audio339998DownloadListener(Audio339998 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the url in lastFailedUrl. Other codes are ignored.
    if ((code == -3) || (code == -1))
      this.outer.lastFailedUrl = url;
  }
}
