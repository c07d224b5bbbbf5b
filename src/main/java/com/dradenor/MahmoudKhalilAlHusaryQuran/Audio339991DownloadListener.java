/*
 * Relays the outcome of a stream-info download for one captured item. A result goes to
 * showTrackInfoDialog together with that item, while an error can at most record its url in
 * lastFailedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339991DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Audio339991 audio;
  final AudioItem item;
  
  Audio339991DownloadListener(Audio339991 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(DownloadResult result)
  {
    this.audio.showTrackInfoDialog(this.item, result);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 keep the url; other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.audio.lastFailedUrl = url;
    }
  }
}
