/*
 * Opens the app store page named by a string resource, choosing the Amazon store or Google Play
 * according to StoreLauncher.isAmazon(). For Amazon, the Google-Play-style sub-link is rewritten
 * into an Amazon path by checking a fixed series of tokens in order; if none matches, a toast is
 * shown instead. Either branch passes an app-scheme URI and a web URL to StoreLauncher.openUri,
 * then records analytics events. A view is recorded at the end in every case.
 */
package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market6757 {

    public void runIntent(final Context context) {
        // Resources come from the application context, while the toast and openUri still get the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        final Resources res = appContext.getResources();
        final String externalUrl = res.getString(R.string.Market6757_sublink);

        final boolean useAmazon = StoreLauncher.isAmazon();
        String market = "";

        /*
         * On Amazon, convert the store link into an Amazon Appstore link.
         */
        if (useAmazon) {
            if (externalUrl != null) {
                final String detailsToken = "details?id=";
                // Order matters: "?q=pub:" is tested before "?q=" because the shorter token also
                // matches it. Example: "details?id=a.b" becomes "android?p=a.b", and
                // "search?q=pub:Foo" becomes "android?s=Foo".
                int detailsStart = externalUrl.indexOf(detailsToken);

                if (detailsStart >= 0) {
                    market = "android?p=" + externalUrl.substring(detailsStart + detailsToken.length());
                } else {
                    final String developerToken = "developer?id=";
                    int developerStart = externalUrl.indexOf(developerToken);
                    if (developerStart >= 0) {
                        market = "android?s=" + externalUrl.substring(developerStart + developerToken.length());
                    } else {
                        final String publisherToken = "?q=pub:";
                        int publisherStart = externalUrl.indexOf(publisherToken);
                        if (publisherStart >= 0) {
                            market = "android?s=" + externalUrl.substring(publisherStart + publisherToken.length());
                        } else {
                            final String queryToken = "?q=";
                            int queryStart = externalUrl.indexOf(queryToken);
                            if (queryStart >= 0) {
                                market = "android?s=" + externalUrl.substring(queryStart + queryToken.length());
                            } else {
                                final String asinToken = "?asin=";
                                int asinStart = externalUrl.indexOf(asinToken);
                                if (asinStart >= 0) {
                                    // This case keeps the token itself, so "x?asin=B0" becomes
                                    // "android?asin=B0".
                                    market = "android" + externalUrl.substring(asinStart);
                                } else {
                                    final String productToken = "/gp/product/";
                                    int productStart = externalUrl.indexOf(productToken);
                                    if (productStart >= 0) {
                                        // "/gp/product/B0" becomes "android?asin=B0".
                                        market = "android?asin=" + externalUrl.substring(productStart + productToken.length());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            /*
             * Using Amazon
             */
            if (market.length() > 0) {
                // Both forms share the same path, one under the app scheme and one as a web
                // address.
                String uriAmazon = "amzn://apps/" + market;
                String uriURL = "http://www.amazon.com/gp/mas/dl/" + market;

                StoreLauncher.openUri(context, uriAmazon, uriURL);
                AnalyticsHelper.trackEvent("Market", uriAmazon, null);
                AnalyticsHelper.trackEventLocal("Market", "Amazon");
            } else {
                Toast.makeText(context, "Unable to open market link.", Toast.LENGTH_SHORT).show();
            }
        }

        /*
         * Using Google Play
         */
        else {
            // The sub-link is used unchanged after the market scheme.
            String uriGP = "market://" + externalUrl;

            String uriURL;
            if (externalUrl.startsWith("details?") || externalUrl.startsWith("developer?"))
                uriURL = "http://play.google.com/store/apps/" + externalUrl;
            else
                uriURL = "http://play.google.com/store/" + externalUrl;

            StoreLauncher.openUri(context, uriGP, uriURL);
            AnalyticsHelper.trackEvent("Market", uriGP, null);
            AnalyticsHelper.trackEventLocal("Market", "Google Play");
        }

        // This is recorded for both stores, including a failed Amazon conversion.
        AnalyticsHelper.trackView("Market");
    }
}
