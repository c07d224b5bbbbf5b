package com.dradenor.MahmoudKhalilAlHusaryQuran;

final class Audio340080$16 implements StreamInfoTask.DownloadListener2 {
	final Audio340080 outer;
	final AudioItem item;

	Audio340080$16(Audio340080 arg1, AudioItem arg2) {
		outer = arg1;
		item = arg2;
	}

	@Override
	public final void onTrackResult(DownloadResult result) {
		Audio340080.access$2900(this.outer, this.item, result);
	}

	@Override
	public final void onPathChanged(String url, int status) {
		// Only statuses -1 and -3 record the URL as lastBadHtml. Other statuses leave it
		// unchanged.
		if (status == -1 || status == -3) {
			outer.lastBadHtml = url;
		}
	}
}
