/*
 * Receives the track-info result for one AudioItem and copies it into the owning Audio340024's
 * track-info fields, then shows dialog 2. A null TrackInfo leaves artist, album and year as empty
 * strings. Title and description always come from the item, the shoutcast text is always blanked,
 * and pendingTask is cleared first.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340024TrackInfoListener implements TrackInfoListener
{
   final Audio340024 outer;
   final AudioItem item;

   Audio340024TrackInfoListener(Audio340024 owner, AudioItem item)
   {
      this.outer = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo tInfo)
   {
      outer.removeDialog(3);
      outer.pendingTask = null;
      outer.trackInfoTitle = this.item.title;
      if (tInfo != null)
      {
         outer.trackInfoArtist = tInfo.artist;
         outer.trackInfoAlbum = tInfo.album;
         outer.trackInfoYear = tInfo.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = this.item.description;
      outer.trackInfoScrollY = 0;
      // The flag is set before pendingItem is cleared and showDialog runs, and dialog 3 is removed
      // first.
      outer.showingTrackInfo = true;
      outer.pendingItem = null;
      outer.showDialog(2);
   }
}
