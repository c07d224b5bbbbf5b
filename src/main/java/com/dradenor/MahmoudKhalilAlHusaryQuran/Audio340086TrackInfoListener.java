/*
 * Copies fetched TrackInfo for one item into Audio340086's trackInfo fields and shows dialog 2
 * after removing dialog 3. The title and description always come from the item. Artist, album and
 * year come from the TrackInfo, or are emptied when it is null, and the shoutcast text is always
 * emptied.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340086TrackInfoListener implements TrackInfoListener {

            final Audio340086 audio;
                        final AudioItem item;

            Audio340086TrackInfoListener(Audio340086 audio, AudioItem item) {
            this.audio      = audio;
              this.item  = item;
            }

            @Override
            public final void onTrackInfo(TrackInfo trackInfo) {
                audio.removeDialog(3);
                // infoTask is cleared because this callback ends the fetch it held.
                audio.infoTask = null;
                audio.trackInfoTitle            = item.title;
                if (trackInfo != null) {
                    audio.trackInfoArtist   = trackInfo.artist;
                    audio.trackInfoAlbum    = trackInfo.album;
                    audio.trackInfoYear     = trackInfo.year;
                }
                else {
                    audio.trackInfoArtist   = "";
                    audio.trackInfoAlbum    = "";
                    audio.trackInfoYear     = "";
                }
                audio.trackInfoShoutcast    = "";
                audio.trackInfoDescription  = item.description;
                audio.trackInfoScrollY = 0;
                audio.trackInfoShowing = true;
                // trackInfoItem is cleared only after trackInfoShowing is set, right before dialog
                // 2 is shown.
                audio.trackInfoItem = null;
                audio.showDialog(2);
            }
        }
