package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio340086ShowTrackInfoRunnable implements Runnable {
            final Audio340086 this$0;
            final AudioItem val$item;

            Audio340086ShowTrackInfoRunnable(Audio340086 this$0, AudioItem item) {
                this.this$0      = this$0;
                this.val$item    = item;
            }

            @Override
            public final void run() {
            this$0.removeDialog(3);
            this$0.infoTask = null;
            this$0.trackInfoItem = null;
            this$0.trackInfoTitle            = val$item.title;
            this$0.trackInfoArtist           = "";
            this$0.trackInfoAlbum            = "";
            this$0.trackInfoYear             = "";
            this$0.trackInfoShoutcast        = "";
            this$0.trackInfoDescription      = val$item.description;
                this$0.trackInfoScrollY = 0;
                this$0.trackInfoShowing = true;
            this$0.showDialog(2);
            }
        }
