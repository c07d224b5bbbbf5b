package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340037DownloadListener implements StreamInfoTask.DownloadListener
{
   final Audio340037 owner;
   final AudioItem item;

   Audio340037DownloadListener(Audio340037 player, AudioItem item)
   {
      this.owner = player;

      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result)
   {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int code)
   {
      switch (code)
      {
      // Only codes -3 and -1 keep the url on the owner. Any other error code is dropped.
      case -3:
      case -1:
         this.owner.lastFailedUrl = url;
         break;
      }
   }
}
