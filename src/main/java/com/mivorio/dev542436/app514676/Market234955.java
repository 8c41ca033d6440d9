/*
 * Opens a store page for a link fragment read from string resources. The store is chosen by
 * MarketLauncher's checks: an Amazon app link with a web fallback, an alternate store link, or a
 * market link with a Play web fallback.
 */
package com.mivorio.dev542436.app514676;

import android.content.Context;
import android.widget.Toast;

public class Market234955 {
    /**
     * Opens the configured store link, falling back to a web link.
     * @param context A Context used to read the link and open it
     */
    public void runIntent(final Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market234955_sublink);
        if (MarketLauncher.isAmazonStore()) {
            String amazonPath = MarketLauncher.getAmazonLinkPath(sublink);
            // An empty Amazon path means no usable link, so a short toast is shown instead.
            if (amazonPath.length()>0) {
                MarketLauncher.openMarketLink(context, "amzn://apps/" + amazonPath, "http://www.amazon.com/gp/mas/dl/" + amazonPath);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            if (MarketLauncher.isAlternateStore()) {
                String storeLink = MarketLauncher.getAlternateStoreLink(context, sublink);
                // A null or empty alternate link opens nothing and shows no message.
                if (storeLink!=null && !storeLink.equals("")) {
                    MarketLauncher.openMarketLink(context, storeLink, storeLink);
                }
            }
            else {
                // The web fallback prefix follows the fragment: details? and developer? go under
                // the http apps path, dev? under the https apps path, and anything else under the
                // store root.
                MarketLauncher.openMarketLink(context, "market://" + sublink, ((sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + sublink);
            }
        }
    }
}
