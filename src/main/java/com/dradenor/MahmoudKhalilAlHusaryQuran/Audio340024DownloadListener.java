/*
 * Forwards a finished stream-info download, paired with the item given at construction, to the
 * activity's showTrackInfo; a failure only touches the activity's lastUrl.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Records the failing url only for error codes -3 and -1. Other codes are ignored.
 */
final class Audio340024DownloadListener implements StreamInfoTask.DownloadListener
{
   final Audio340024 outer;
   final AudioItem item;

   Audio340024DownloadListener(Audio340024 owner, AudioItem item)
   {
      this.outer = owner;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result)
   {
      outer.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String url, int error)
   {
      switch (error)
      {
         case -3:
         case -1:
         {
            // Each such failure overwrites the previous url, so only the latest one is kept.
            outer.lastUrl = url;
            break;
         }
      }
   }
}
