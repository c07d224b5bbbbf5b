package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340016DownloadListener
    implements StreamInfoTask.DownloadListener2
{

    final AudioItem item;
    final Audio340016 this$0;

    Audio340016DownloadListener(Audio340016 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

	@Override
	public final void onResult(DownloadResult downloadresult) {
		this$0.showShoutcastInfo(item, downloadresult);
    }

	@Override
	public final void onError(String s, int i) {
	    // Only codes -3 and -1 keep the response text; any other code leaves lastHtml unchanged.
	    if (i == -3 || i == -1)
	        this$0.lastHtml = s;
	}

}
