package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public class ThemeUtils {

	/** The resource id a theme attribute points to, or 0 when the theme does not set it. */
	static int resolveResourceId(Context ctx, int attr) {
		TypedValue value = new TypedValue();
		if (!ctx.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** The colour of a colour attribute of the theme (0 when the theme does not set it). */
	static int resolveColor(Context ctx, int attr) {
		TypedValue value = new TypedValue();
		if (!ctx.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId != 0 ? ContextCompat.getColor(ctx, value.resourceId) : value.data;
	}

	static Context getThemedContext(Context ctx, int themeResId) {
		return new ContextThemeWrapper(ctx, themeResId);
	}

	/** The primary text colour of a themed context. */
	static int getTextColor(Context themed) {
		return getThemeColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The secondary text colour of a themed context, or activeColor when it has none. */
	static int getSecondaryTextColor(Context themed, int activeColor) {
		return getThemeColor(themed, android.R.attr.textColorSecondary, activeColor);
	}

	private static int getThemeColor(Context themed, int attr, int defaultColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, defaultColor);
		} finally {
			a.recycle();
		}
	}
}
