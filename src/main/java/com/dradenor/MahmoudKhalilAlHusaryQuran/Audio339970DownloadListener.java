package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio339970DownloadListener implements StreamInfoTask.DownloadListener
{
final Audio339970 owner;
final AudioItem item;  // passed to outer method

	Audio339970DownloadListener(Audio339970 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	// download successful - parse stream information
	@Override
	public final void onResult(DownloadResult result)
	{
		// Passes the result to the owner together with the item this request was made for.
		this.owner.showTrackInfo(this.item, result);
	}

	// download error
	@Override
	public final void onError(String url, int responseCode)
	{
		final Audio339970 activity = this.owner;
		// Only codes -3 and -1 store the response; -3 falls through to -1. Other codes are
		// ignored.
		switch (responseCode) {
			case -3:
			case -1:
				// remember the response for these error codes
				activity.lastFailedUrl = url;
		}
	}
}
