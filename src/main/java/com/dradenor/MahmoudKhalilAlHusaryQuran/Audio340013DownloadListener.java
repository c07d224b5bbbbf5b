package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340013DownloadListener implements StreamInfoTask.DownloadListener2 {
   final Audio340013 this$0;
   final AudioItem item;

   Audio340013DownloadListener(Audio340013 activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result) {
      this.this$0.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String body, int code) {
      // Only codes -3 and -1 keep the response body; other codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = body;
      }

   }
}
