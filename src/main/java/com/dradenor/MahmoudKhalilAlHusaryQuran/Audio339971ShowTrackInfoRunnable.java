package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339971ShowTrackInfoRunnable
  implements Runnable
{
  final Audio339971 outer;
  final AudioItem item;
  
  Audio339971ShowTrackInfoRunnable(Audio339971 audio, AudioItem audioItem)
  {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
      // Fallback with no track info: title and description come from the item and the rest stay
      // blank. Here the pending item is cleared before the fields are set.
      outer.removeDialog(3);
	  outer.trackInfoTask = null;
	  outer.gettingTrackInfoItem = null;
	  outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
  }
}
