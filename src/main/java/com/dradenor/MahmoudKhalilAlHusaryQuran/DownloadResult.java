package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * A live stream's server status, as read from its status page by StreamInfoTask.
 */
public class DownloadResult {
	private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one shared result that stands for "nothing usable"; callers compare it by identity. */
	public static DownloadResult empty() {
		return EMPTY;
	}

	/** Never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
