package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340086TrackInfoErrorRunnable implements Runnable {
            final Audio340086 this$0;


            Audio340086TrackInfoErrorRunnable(Audio340086 this$0) {
            this.this$0 = this$0;
            }

            @Override
            public final void run() {
               // Dismisses dialog 3 and shows a long toast saying the track info could not be
               // fetched.
               this$0.removeDialog(3);
               Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
