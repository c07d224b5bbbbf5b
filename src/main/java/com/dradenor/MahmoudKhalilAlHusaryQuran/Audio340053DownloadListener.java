package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Passes the download result for the captured item to showTrackInfo.
 */
final class Audio340053DownloadListener implements StreamInfoTask.DownloadListener {
  final Audio340053 audio;
  
  final AudioItem item;
  
  Audio340053DownloadListener(Audio340053 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(DownloadResult result) {
    this.audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 keep the URL in lastFailedUrl; other codes are ignored.
    if (code == -3 || code == -1)
      this.audio.lastFailedUrl = url; 
  }
}
