package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * How the audio service gets its tracks. Every track is played from its source as it is given
 * (asset, cached copy or network), which is STREAM, so this is the only type.
 */
public enum PlayerType {
	STREAM
}
