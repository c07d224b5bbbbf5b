package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Opens dialog 2 with only the title and description. Unlike the null-info path in Audio339972TrackInfoListener,
 * the pending item is cleared before the fields are set.
 */
final class Audio339972ShowTrackInfoRunnable
	implements Runnable
{
	final Audio339972 audio;
	final AudioItem currentTrackItem;

	Audio339972ShowTrackInfoRunnable(Audio339972 activity, AudioItem audioItem)
	{
		audio = activity;
		currentTrackItem = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTitle = currentTrackItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = currentTrackItem.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
