package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Passes the download result for the captured item to showTrackInfo.
 */
final class Audio340053DownloadListener implements StreamInfoTask.DownloadListener {
  final Audio340053 audio;
  
  final AudioItem item;
  
  Audio340053DownloadListener(Audio340053 audio, AudioItem paramAudioItem) {
    this.audio = audio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(DownloadResult paramDownloadResult) {
    this.audio.showTrackInfo(this.item, paramDownloadResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the response text in lastHtml; other codes are ignored.
    if (paramInt == -3 || paramInt == -1)
      this.audio.lastHtml = paramString; 
  }
}
