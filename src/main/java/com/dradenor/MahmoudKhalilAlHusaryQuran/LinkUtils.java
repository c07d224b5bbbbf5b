package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens links: in a browser, in a store app (with a web fallback), or as a screen of this app. */
public class LinkUtils {

	// The store this build is made for: Google Play, so both other-store flags are off.
	private static final boolean AMAZON_STORE = false;
	private static final boolean ALTERNATIVE_STORE = false;

	/** Views the URL; throws ActivityNotFoundException when no app can. */
	static void openInBrowser(Context ctx, String url) {
		ctx.startActivity(viewIntent(ctx, url));
	}

	/** Views url, or fallbackUrl when no app takes url; never throws. */
	static void openUrlWithFallback(Context ctx, String url, String fallbackUrl) {
		try {
			ctx.startActivity(viewIntent(ctx, url));
		} catch (ActivityNotFoundException e) {
			try {
				ctx.startActivity(viewIntent(ctx, fallbackUrl));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static Intent viewIntent(Context ctx, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	/**
	 * Opens the screen an app link names: andromo://ScreenName[/page] starts that screen (the
	 * name as in activity_000_classes, any case), passing /page as its NAVIGATION_PAGE. Returns
	 * false when no screen has that name.
	 */
	static boolean openAppLink(Activity activity, Uri uri) {
		if (!(activity instanceof AndromoActivity) || uri.getHost() == null) {
			return false;
		}
		AndromoActivity screen = (AndromoActivity) activity;
		for (String className : screen.getActivityClasses()) {
			if (className.substring(className.lastIndexOf('.') + 1).equalsIgnoreCase(uri.getHost())) {
				return screen.openEntry(className, uri.getPath());
			}
		}
		return false;
	}

	/** The intent for an sms:/smsto: link, with the ?body= text as sms_body. */
	static Intent createSmsIntent(Uri uri, String scheme) {
		String recipient = uri.getSchemeSpecificPart();
		String body = null;
		int query = recipient.indexOf('?');
		if (query >= 0) {
			for (String param : recipient.substring(query + 1).split("&")) {
				if (param.startsWith("body=")) {
					body = param.substring(5);
				}
			}
			recipient = recipient.substring(0, query);
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, recipient, null));
		if (body != null) {
			intent.putExtra("sms_body", body);
		}
		return intent;
	}

	static boolean isAmazonStore() {
		return AMAZON_STORE;
	}

	static boolean isAlternativeStore() {
		return ALTERNATIVE_STORE;
	}

	/** The package id of a store sublink (details?id=<pkg>), or "" when it names none. */
	static String extractPackageName(String sublink) {
		for (String param : sublink.substring(sublink.indexOf('?') + 1).split("&")) {
			if (param.startsWith("id=")) {
				return param.substring(3);
			}
		}
		return "";
	}

	/** The alternative store's page for the sublink: "" (do nothing), as this build is for no alternative store. */
	static String getAlternativeStoreUrl(Context ctx, String sublink) {
		return "";
	}
}
