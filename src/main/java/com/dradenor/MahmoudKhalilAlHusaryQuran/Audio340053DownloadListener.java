package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Passes the download result for the captured item to showTrackInfo.
 */
final class Audio340053DownloadListener implements StreamInfoTask.DownloadListener2 {
  final Audio340053 this$0;
  
  final AudioItem val$a;
  
  Audio340053DownloadListener(Audio340053 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$a = paramAudioItem;
  }
  
  @Override
  public final void onResult(DownloadResult paramDownloadResult) {
    this.this$0.showTrackInfo(this.val$a, paramDownloadResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the response text in lastHtml; other codes are ignored.
    if (paramInt == -3 || paramInt == -1)
      this.this$0.lastHtml = paramString; 
  }
}
