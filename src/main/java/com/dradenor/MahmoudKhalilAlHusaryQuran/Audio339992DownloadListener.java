/*
 * Forwards a stream-info result for its captured item to showTrackInfoFor. Errors with code -3 or
 * -1 store the url in lastUrl, and any other code changes nothing.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339992DownloadListener implements StreamInfoTask.DownloadListener {
   final Audio339992 activity;
   final AudioItem item;

   Audio339992DownloadListener(Audio339992 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result) {
      this.activity.showTrackInfoFor(this.item, result);
   }

   @Override
   public final void onError(String url, int error_code) {
      if (error_code == -3 || error_code == -1) {
         this.activity.lastUrl = url;
      }
   }
}
