package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340059DownloadListener implements StreamInfoTask.DownloadListener {
  final Audio340059 audio;
  final AudioItem item;
  
  Audio340059DownloadListener(Audio340059 paramAudio340059, AudioItem paramAudioItem) {
    this.audio = paramAudio340059;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(DownloadResult paramDownloadResult) {
    this.audio.showTrackInfo(this.item, paramDownloadResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 record the URL in lastLoadedUrl. All other codes are ignored.
    if (paramInt != -3 && paramInt != -1)
      return; 
    this.audio.lastLoadedUrl = paramString;
  }
}
