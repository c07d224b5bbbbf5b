package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340059DownloadListener implements StreamInfoTask.DownloadListener2 {
  final Audio340059 this$0;
  final AudioItem val$item;
  
  Audio340059DownloadListener(Audio340059 paramAudio340059, AudioItem paramAudioItem) {
    this.this$0 = paramAudio340059;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(DownloadResult paramDownloadResult) {
    this.this$0.showTrackInfo(this.val$item, paramDownloadResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 record the URL in lastLoadedUrl. All other codes are ignored.
    if (paramInt != -3 && paramInt != -1)
      return; 
    this.this$0.lastLoadedUrl = paramString;
  }
}
