package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Listener for one item. When the download completes it shows that item's track info.
 */
final class Audio340008DownloadListener
  implements StreamInfoTask.DownloadListener2
{
  final Audio340008 this$0;
  final AudioItem val$item;

  Audio340008DownloadListener(Audio340008 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    this.this$0.showTrackInfo(this.val$item, result);
  }

  @Override
  public final void onError(String html, int status)
  {
    // keep the text only for statuses -3 and -1
    if ((status == -3) || (status == -1))
      this.this$0.lastBadHtml = html;
  }
}
