/*
 * Removes dialog 3 from Audio340086 and shows a long toast with the unable_to_get_track_info
 * string. It keeps only the activity reference and no item.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340086TrackInfoErrorRunnable implements Runnable {
            final Audio340086 audio;


            Audio340086TrackInfoErrorRunnable(Audio340086 audio) {
            this.audio = audio;
            }

            @Override
            public final void run() {
               audio.removeDialog(3);
               Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
