/*
 * Passes the outcome of a stream-info download back to the Audio339990 activity. A result goes to
 * showTrackInfo together with the item given at construction, and an error can record the failing
 * url on the activity.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339990DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Audio339990 owner;
  final AudioItem item;

  Audio339990DownloadListener(Audio339990 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void onResult(DownloadResult result)
  {
    this.owner.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // only codes -3 and -1 keep the url
    if (code != -3 && code != -1) {
      return;
    }
    this.owner.lastFailedUrl = url;
  }
}
