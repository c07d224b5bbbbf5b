package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340086$17 implements TrackInfoListener {

            final Audio340086 this$0;
                        final AudioItem val$item;

            Audio340086$17(Audio340086 this$0, AudioItem item) {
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
                Audio340086.access$4700(this$0);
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
                Audio340086.access$4500(this$0);
                // Set before showDialog, while the fields are already filled.
                this$0.trackInfoShowing = true;
                Audio340086.access$5000(this$0);
                this$0.showDialog(2);
            }
        }
