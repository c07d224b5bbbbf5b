/*
 * Runnable that swaps dialog 3 for dialog 2 on Audio340086, filling the track info fields from one
 * captured item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio340086ShowTrackInfoRunnable implements Runnable {
            final Audio340086 audio;
            final AudioItem item;

            Audio340086ShowTrackInfoRunnable(Audio340086 audio, AudioItem item) {
                this.audio      = audio;
                this.item    = item;
            }

            @Override
            public final void run() {
            audio.removeDialog(3);
            // infoTask and trackInfoItem are cleared before the fields are filled, so nothing
            // stays recorded as pending.
            audio.infoTask = null;
            audio.trackInfoItem = null;
            audio.trackInfoTitle            = item.title;
            audio.trackInfoArtist           = "";
            audio.trackInfoAlbum            = "";
            audio.trackInfoYear             = "";
            audio.trackInfoShoutcast        = "";
            audio.trackInfoDescription      = item.description;
                // The scroll offset is reset and trackInfoShowing set before showDialog(2), so the
                // dialog opens with this item's state.
                audio.trackInfoScrollY = 0;
                audio.trackInfoShowing = true;
            audio.showDialog(2);
            }
        }
