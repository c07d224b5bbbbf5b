package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * Stand-in for the ad service's settings, which are not part of this project: only the banner
 * placement that screens name.
 */
public class AdConfig {

	public enum AdPlacement {
		CONTENT
	}
}
