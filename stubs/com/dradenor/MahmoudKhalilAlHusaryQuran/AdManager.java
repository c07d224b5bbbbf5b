package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (its banner loading and interstitial timing), which is not part of
 * this project. It shows no ad: every screen's ad key is "none", so the banner place is hidden.
 */
public class AdManager {

	static void loadBanner(Activity activity, LinearLayout adLayout) {
		loadBanner(activity, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	static void loadBanner(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/** The ad service's restart hook; without ads there is nothing to resume. */
	static void resume() {
	}
}
