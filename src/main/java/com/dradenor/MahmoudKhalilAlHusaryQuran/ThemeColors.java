package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.content.Context;

/** The app's display name, used where a track has no text of its own. */
public class ThemeColors {

	/** The app label's string id (0 when the label is not a resource); never -1. */
	static int getThemeId(Context ctx) {
		return ctx.getApplicationInfo().labelRes;
	}

	/** The app's display name for the id from getThemeId; never null. */
	static String getAppName(Context ctx, int id) {
		if (id > 0) {
			return ctx.getString(id);
		}
		return String.valueOf(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()));
	}
}
