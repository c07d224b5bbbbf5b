/*
 * On a failed track-info fetch, removes dialog 3 from the owner and shows a long toast with
 * unable_to_get_track_info; no fields are changed.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.widget.Toast;

final class Audio340056TrackInfoErrorRunnable
        implements Runnable {

    final Audio340056 owner;
    
    Audio340056TrackInfoErrorRunnable( Audio340056 owner ) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog( 3 );
        Toast.makeText( 
                owner, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG
        ).show();
    }
}
