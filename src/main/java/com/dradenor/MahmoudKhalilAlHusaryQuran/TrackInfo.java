package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Tags read from a file, URL or asset by FileInfoTask or AssetInfoTask. Any field may be null.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
}
