package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340024ShowTrackInfoRunnable implements Runnable
{
   final Audio340024 outer;
   final AudioItem item;

   Audio340024ShowTrackInfoRunnable(Audio340024 owner, AudioItem item)
   {
      this.outer = owner;
      this.item = item;
   }

   /**
    * Gives the same result as a null TrackInfo in Audio340024TrackInfoListener, except that
    * pendingItem is cleared before the fields are filled.
    */
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.pendingTask = null;
      outer.pendingItem = null;
      outer.trackInfoTitle = this.item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = this.item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
