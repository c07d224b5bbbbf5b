package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340057DownloadListener implements StreamInfoTask.DownloadListener
{
	final Audio340057 owner;
	final AudioItem item;
	
	Audio340057DownloadListener(Audio340057 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 store the URL in lastFailedUrl; all other codes are
		// ignored.
		switch (code)
		{
		case -3:  
		case -1:  
			owner.lastFailedUrl = url;
			break;
		}
	}
}
