/*
 * Routes one item's download callbacks to the owning Audio339977. Results reach showStreamInfo
 * with the captured item, and some error codes update lastLoadedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339977DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Audio339977 owner;
  final AudioItem item;
  
  Audio339977DownloadListener(Audio339977 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onResult(DownloadResult result) {
    owner.showStreamInfo(item, result);
  }
  
  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 record the resolved URL. Other codes leave lastLoadedUrl unchanged.
    if ((code != -3) && (code != -1)) return;
    owner.lastLoadedUrl = url;
  }
}
