/*
 * Fills Audio340032's track-info fields from a fetched TrackInfo for one AudioItem, then shows
 * dialog 2 in place of dialog 3. When the TrackInfo is null, artist, album and year become empty
 * strings. Title and description always come from the item, the shoutcast text is blanked, and
 * pendingItem is cleared only after showingTrackInfo is set.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340032TrackInfoListener implements TrackInfoListener {

    final Audio340032 audio;
    final AudioItem item;

    Audio340032TrackInfoListener(Audio340032 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3: track info progress, dialog 2: track info.
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingItem = null;
		this.audio.showDialog(2);
    }

}
