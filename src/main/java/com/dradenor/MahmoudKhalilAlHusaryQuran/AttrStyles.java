package com.dradenor.MahmoudKhalilAlHusaryQuran;

/** Styleable attribute arrays of the app's custom views. */
public class AttrStyles {

	public static final class Styleable {
		/** Indices: 0 flags, 1 heightRatio, 2 parentViewId, 3 widthRatio (aapt sorts the array by attr id). */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
