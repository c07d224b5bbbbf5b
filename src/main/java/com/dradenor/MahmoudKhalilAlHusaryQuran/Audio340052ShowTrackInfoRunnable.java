/*
 * Shows a track using only its own title and description. It closes dialog 3, clears infoTask and
 * pendingItem, blanks the looked-up fields, resets the scroll to zero and sets showingTrackInfo
 * before showDialog(2).
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340052ShowTrackInfoRunnable implements Runnable {
    final Audio340052 audio;

    final AudioItem track;

    Audio340052ShowTrackInfoRunnable(Audio340052 activity, AudioItem audioItem) {
        this.audio = activity;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        // pendingItem is cleared before any field is written, unlike the listener path, which
        // clears it just before showDialog(2).
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.track.title;
        // This runnable has no track info, so these fields are always blank here.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.track.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
