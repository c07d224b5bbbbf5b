package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340086TrackInfoListener implements TrackInfoListener {

            final Audio340086 this$0;
                        final AudioItem val$item;

            Audio340086TrackInfoListener(Audio340086 this$0, AudioItem item) {
            this.this$0      = this$0;
              this.val$item  = item;
            }

            /**
             * Fills the outer activity's track info fields from the captured item and the result,
             * then shows dialog 2 in place of dialog 3.
             */
            @Override
            public final void onTrackInfo(TrackInfo trackInfo) {
                this$0.removeDialog(3);
                this$0.infoTask = null;
                this$0.trackInfoTitle            = val$item.title;
                // A null result blanks artist, album and year, so values left over from an earlier
                // item are not shown.
                if (trackInfo != null) {
                    this$0.trackInfoArtist   = trackInfo.artist;
                    this$0.trackInfoAlbum    = trackInfo.album;
                    this$0.trackInfoYear     = trackInfo.year;
                }
                else {
                    this$0.trackInfoArtist   = "";
                    this$0.trackInfoAlbum    = "";
                    this$0.trackInfoYear     = "";
                }
                this$0.trackInfoShoutcast    = "";
                this$0.trackInfoDescription  = val$item.description;
                this$0.trackInfoScrollY = 0;
                // Set before showDialog, while the fields are already filled.
                this$0.trackInfoShowing = true;
                this$0.trackInfoItem = null;
                this$0.showDialog(2);
            }
        }
