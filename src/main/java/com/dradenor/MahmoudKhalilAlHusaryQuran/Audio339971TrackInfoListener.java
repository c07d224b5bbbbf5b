package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339971TrackInfoListener
  implements TrackInfoListener
{
  final Audio339971 outer;
  final AudioItem item;
  
  Audio339971TrackInfoListener(Audio339971 paramAudio, AudioItem paramAudioItem)
  {
      outer = paramAudio;
      item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
      // Dialog 3 is removed and the state reset before any field is set, so values from an earlier
      // item cannot leak in. A null info leaves artist, album and year blank.
      outer.removeDialog(3);
      outer.trackInfoTask = null;
      outer.trackInfoTitle = item.title;
      if (paramTrackInfo != null)
      {
          outer.trackInfoArtist = paramTrackInfo.artist;
          outer.trackInfoAlbum = paramTrackInfo.album;
          outer.trackInfoYear = paramTrackInfo.year;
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
