package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.net.Uri;

/** Tests and texts for the links of the web screens. */
public class UriUtils {

	private static final int MAX_SHORT_LENGTH = 60;

	/** An app link (andromo:) names a screen of this app. */
	static boolean isAppLink(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	static String toDisplayString(Uri uri) {
		return uri == null ? "" : Uri.decode(uri.toString());
	}

	static String shortenUrl(String url) {
		return url.length() <= MAX_SHORT_LENGTH ? url : url.substring(0, MAX_SHORT_LENGTH - 1) + "\u2026";
	}

	/** Web and local (file, asset) links, which the WebView loads itself. */
	static boolean isWebLink(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
	}

	/** The tel: URI to dial: tel:number, without "//" or a query. */
	static Uri toDialUri(Uri telUri) {
		String number = telUri.getSchemeSpecificPart();
		while (number.startsWith("/")) {
			number = number.substring(1);
		}
		int query = number.indexOf('?');
		return Uri.fromParts("tel", query < 0 ? number : number.substring(0, query), null);
	}
}
