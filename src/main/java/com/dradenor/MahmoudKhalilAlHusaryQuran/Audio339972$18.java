package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Opens dialog 2 with only the title and description. Unlike the null-info path in Audio339972$17,
 * access$5000 runs before the fields are set.
 */
final class Audio339972$18
	implements Runnable
{
	final Audio339972 this$0;
	final AudioItem val$currentTrackItem;

	Audio339972$18(Audio339972 audio339972, AudioItem audioitem)
	{
		this$0 = audio339972;
		val$currentTrackItem = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio339972.access$4700(this$0);
		Audio339972.access$5000(this$0);
		this$0.trackInfoTitle = val$currentTrackItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentTrackItem.description;
		Audio339972.access$4500(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
