package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.net.Uri;

/** Prepares links before they are handed to other apps. */
public class UriFactory {

	/** The link with its scheme in lower case; the callers' flags are kept and not interpreted. */
	static Uri normalize(Uri uri, int flags) {
		return uri.normalizeScheme();
	}

	/** A link a browser can open: one without a scheme becomes http://. */
	static Uri toBrowserUri(Uri uri) {
		if (uri.getScheme() == null) {
			return Uri.parse("http://" + uri.toString());
		}
		return uri.normalizeScheme();
	}
}
