/*
 * Callback that turns a TrackInfo for one AudioItem into the track-info fields of Audio339971 and
 * then opens dialog 2. It first removes dialog 3 and clears trackInfoTask. Title and description
 * always come from the item. Artist, album and year come from the TrackInfo, or become empty
 * strings when it is null. The shoutcast text is blanked and the saved scroll position is reset to
 * 0.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339971TrackInfoListener
  implements TrackInfoListener
{
  final Audio339971 outer;
  final AudioItem item;
  
  Audio339971TrackInfoListener(Audio339971 audio, AudioItem audioItem)
  {
      outer = audio;
      item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
      outer.removeDialog(3);
      outer.trackInfoTask = null;
      outer.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
          outer.trackInfoArtist = trackInfo.artist;
          outer.trackInfoAlbum = trackInfo.album;
          outer.trackInfoYear = trackInfo.year;
      }
      else
      {
          outer.trackInfoArtist = "";
          outer.trackInfoAlbum = "";
          outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      // The fields are all set before showDialog(2) so the dialog opens already filled.
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.gettingTrackInfoItem = null;
      outer.showDialog(2);
  }
}
