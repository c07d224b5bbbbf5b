package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340093DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Audio340093 owner;
  final AudioItem item;

  Audio340093DownloadListener(Audio340093 audio340093, AudioItem audioitem)
  {
    owner = audio340093;
    item = audioitem;
  }

  @Override
  public final void onResult(DownloadResult html)
  {
    owner.showTrackInfo(item, html);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the HTML in owner.lastHtml; every other code is ignored.
    if (code != -3 && code != -1)
    {
      return;
    }
    owner.lastHtml = html;
  }
}
