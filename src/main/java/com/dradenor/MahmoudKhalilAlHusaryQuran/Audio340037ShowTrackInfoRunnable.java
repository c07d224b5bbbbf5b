package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340037ShowTrackInfoRunnable
   implements Runnable
{
   final Audio340037 owner;
   final AudioItem item;

   Audio340037ShowTrackInfoRunnable(Audio340037 player, AudioItem item)
   {
      this.owner = player;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.owner.removeDialog(3);
      this.owner.infoTask = null;
      this.owner.pendingItem = null;
      // Only title and description are known here. The other fields are blanked and the
      // scroll position is reset.
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
