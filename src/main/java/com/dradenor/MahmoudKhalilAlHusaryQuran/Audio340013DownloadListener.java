/*
 * Takes one item's stream-info download result and passes it, with that item, to the activity's
 * showTrackInfo. On errors it only records the failing URL.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340013DownloadListener implements StreamInfoTask.DownloadListener {
   final Audio340013 audio;
   final AudioItem item;

   Audio340013DownloadListener(Audio340013 activity, AudioItem item) {
      this.audio = activity;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 keep the url; other codes are ignored.
      if(code == -3 || code == -1) {
         this.audio.lastFailedUrl = url;
      }

   }
}
