/*
 * Opens the store listing named by the Market258780_sublink string, picking the target by store
 * type: Amazon, an alternative store, or Google Play. Each branch passes an app URL and a web URL
 * to LinkUtils.openUrlWithFallback.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.content.Context;
import android.widget.Toast;

public class Market258780 {
    public void runIntent(final Context context) {
        final String sublink = context.getApplicationContext().getResources().getString(R.string.Market258780_sublink);
        if (LinkUtils.isAmazonStore()) {
            final String packageName = LinkUtils.extractPackageName(sublink);
            // An empty package name cannot form an Amazon link, so a toast is shown instead.
            if (packageName.length() > 0) {
                LinkUtils.openUrlWithFallback(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
                return;
            }
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else {
            if (LinkUtils.isAlternativeStore()) {
                final String storeUrl = LinkUtils.getAlternativeStoreUrl(context, sublink);
                // A null or empty alternative store URL does nothing, without a message.
                if (storeUrl != null && !storeUrl.equals("")) {
                    LinkUtils.openUrlWithFallback(context, storeUrl, storeUrl);
                    return;
                }
                return;
            }
            else {
                String webUrl;
                if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                    webUrl = "http://play.google.com/store/apps/" + sublink;
                }
                else if (sublink.startsWith("dev?")) {
                    webUrl = "https://play.google.com/store/apps/" + sublink;
                }
                else {
                    webUrl = "http://play.google.com/store/" + sublink;
                }
                LinkUtils.openUrlWithFallback(context, "market://" + sublink, webUrl);
            }
        }
    }
}
