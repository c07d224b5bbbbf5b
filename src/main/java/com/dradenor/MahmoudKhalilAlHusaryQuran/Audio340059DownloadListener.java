/*
 * Passes the outcome of a stream-info download to an Audio340059 screen: a result goes to
 * showTrackInfo for the stored item, and only error codes -3 and -1 record the URL in
 * lastLoadedUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340059DownloadListener implements StreamInfoTask.DownloadListener {
  final Audio340059 audio;
  final AudioItem item;
  
  Audio340059DownloadListener(Audio340059 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(DownloadResult result) {
    this.audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String url, int code) {
    if (code != -3 && code != -1)
      return; 
    this.audio.lastLoadedUrl = url;
  }
}
