package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.content.Context;

/**
 * Playback settings that the audio screens read when they start.
 */
public class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The player type for the screens' play intents. The app has no setting to choose another, so
	 * it is always STREAM.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
