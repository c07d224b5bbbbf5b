package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.content.Context;
import android.widget.Toast;

public class Market258780 {
    public void runIntent(final Context context) {
        // The same sublink feeds every store branch below.
        final String string = context.getApplicationContext().getResources().getString(R.string.Market258780_sublink);
        if (LinkUtils.isAmazonStore()) {
            final String packageName = LinkUtils.extractPackageName(string);
            // Amazon links need a package name. When none can be extracted, show a toast instead
            // of opening a link.
            if (packageName.length() > 0) {
                LinkUtils.openUrlWithFallback(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
                return;
            }
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else {
            if (LinkUtils.isAlternativeStore()) {
                final String storeUrl = LinkUtils.getAlternativeStoreUrl(context, string);
                // An alternative store without a URL does nothing, with no message.
                if (storeUrl != null && !storeUrl.equals("")) {
                    LinkUtils.openUrlWithFallback(context, storeUrl, storeUrl);
                    return;
                }
                return;
            }
            else {
                String s;
                if (string.startsWith("details?") || string.startsWith("developer?")) {
                    s = "http://play.google.com/store/apps/" + string;
                }
                else if (string.startsWith("dev?")) {
                    s = "https://play.google.com/store/apps/" + string;
                }
                else {
                    s = "http://play.google.com/store/" + string;
                }
                LinkUtils.openUrlWithFallback(context, "market://" + string, s);
            }
        }
    }
}
