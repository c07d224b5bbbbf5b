package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340093DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Audio340093 owner;
  final AudioItem item;

  Audio340093DownloadListener(Audio340093 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult html)
  {
    owner.showTrackInfo(item, html);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 store the URL in owner.lastFailedUrl; every other code is ignored.
    if (code != -3 && code != -1)
    {
      return;
    }
    owner.lastFailedUrl = url;
  }
}
