/*
 * Passes a stream-info download result with its item to Audio339981.showTrackInfo; on error, codes
 * -3 and -1 record the URL in lastFailedUrl and any other code changes nothing.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339981DownloadListener implements StreamInfoTask.DownloadListener {
   final Audio339981 outer;
   final AudioItem item;

   Audio339981DownloadListener(Audio339981 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onResult(DownloadResult result) {
      this.outer.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int errorCode) {
      switch (errorCode) {
         case -3:
         case -1:
            this.outer.lastFailedUrl = url;
         default:
      }
   }
}
