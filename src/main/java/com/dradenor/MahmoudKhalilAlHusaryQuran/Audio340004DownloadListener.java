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
	public final void onError(String html,int httpStatus) 
	{
		// Keeps the returned HTML only for status codes -3 and -1. Any other status leaves
		// lastHtml unchanged.
		if(httpStatus==-3||httpStatus==-1) this.owner.lastHtml=html;
	}
	

}
