/*
 * Receives the outcome of a StreamInfoTask for one AudioItem. A result is passed together with
 * that item to the Audio339971 instance's showTrackInfo, while an error can only record the failed
 * URL in that instance's lastFailedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339971DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Audio339971 outer;
  final AudioItem item;
  
  Audio339971DownloadListener(Audio339971 audio, AudioItem audioItem)
  {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
	    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int responseCode)
  {
    switch (responseCode)
    {
    // Only codes -3 and -1 keep the string as lastFailedUrl; every other code is ignored.
    case -3:
    case -1:
      outer.lastFailedUrl = url;
      break;
    default:
      break;
    }
  }
}
