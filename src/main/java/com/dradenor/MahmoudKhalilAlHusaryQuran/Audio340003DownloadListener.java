package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340003DownloadListener implements StreamInfoTask.DownloadListener
{

	Audio340003DownloadListener( final Audio340003 audio, final  AudioItem item )
	{
		this.outer = audio;
		this.item = item;
	}

	/**
	 * Remembers the returned text when the error code is -3 or -1.
	 */
	@Override
	public void onError( String url, int code )
	{
		// Only codes -3 and -1 store the url. Other error codes are ignored.
		if ( (code == -3) || (code == -1) ) {
			this.outer.lastFailedUrl = url;
		}
	}

	@Override
	public void onResult( DownloadResult downloadResult )
	{
		// Passes the result on to the outer activity together with the item captured at
		// construction.
		this.outer.showTrackInfo( this.item, downloadResult );
	}

final Audio340003 outer;

final AudioItem item;
}
