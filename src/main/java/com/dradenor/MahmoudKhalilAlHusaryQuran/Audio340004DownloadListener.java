package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340004DownloadListener implements StreamInfoTask.DownloadListener
{
	final Audio340004 owner;
	private final AudioItem item;


	Audio340004DownloadListener(Audio340004 owner,AudioItem item) 
	{
		this.owner=owner;
		this.item=item;
	}
	
	@Override
	public final void onResult(DownloadResult result)
	{
		owner.showTrackInfo(item,result);
	}

	@Override
	public final void onError(String url,int code) 
	{
		// Keeps the url only for codes -3 and -1. Any other code leaves
		// lastFailedUrl unchanged.
		if(code==-3||code==-1) this.owner.lastFailedUrl=url;
	}
	

}
