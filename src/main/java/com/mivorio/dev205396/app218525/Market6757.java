package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market6757 {

    public void runIntent(final Context context) {
        final Context appContext = context.getApplicationContext();
        final Resources res = appContext.getResources();
        // The resource holds a Google Play style link path, which is rewritten below for Amazon.
        final String externalUrl = res.getString(R.string.Market6757_sublink);

        final boolean useAmazon = StoreLauncher.isAmazon();
        String market = "";

        /*
         * On Amazon, convert the store link into an Amazon Appstore link.
         */
        if (useAmazon) {
            if (externalUrl != null) {
                // The first matching token wins, so order matters. "?q=pub:" must be tested before
                // "?q=", or "pub:" would stay in the search value. Example:
                // "details?id=com.example.app" becomes "android?p=com.example.app".
                final String myToken1 = "details?id=";
                int myStart1 = externalUrl.indexOf(myToken1);

                if (myStart1 >= 0) {
                    market = "android?p=" + externalUrl.substring(myStart1 + myToken1.length());
                } else {
                    final String devToken1 = "developer?id=";
                    int devStart1 = externalUrl.indexOf(devToken1);
                    if (devStart1 >= 0) {
                        market = "android?s=" + externalUrl.substring(devStart1 + devToken1.length());
                    } else {
                        final String devToken3 = "?q=pub:";
                        int devStart3 = externalUrl.indexOf(devToken3);
                        if (devStart3 >= 0) {
                            market = "android?s=" + externalUrl.substring(devStart3 + devToken3.length());
                        } else {
                            final String devToken2 = "?q=";
                            int devStart2 = externalUrl.indexOf(devToken2);
                            if (devStart2 >= 0) {
                                market = "android?s=" + externalUrl.substring(devStart2 + devToken2.length());
                            } else {
                                // The "?asin=" query is kept as is. "/gp/product/X" is turned into
                                // the same "android?asin=X" form.
                                final String devToken4 = "?asin=";
                                int devStart4 = externalUrl.indexOf(devToken4);
                                if (devStart4 >= 0) {
                                    market = "android" + externalUrl.substring(devStart4);
                                } else {
                                    final String devToken5 = "/gp/product/";
                                    int devStart5 = externalUrl.indexOf(devToken5);
                                    if (devStart5 >= 0) {
                                        market = "android?asin=" + externalUrl.substring(devStart5 + devToken5.length());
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
                String uriGP = "amzn://apps/" + market;
                String uriURL = "http://www.amazon.com/gp/mas/dl/" + market;

                StoreLauncher.openUri(context, uriGP, uriURL);
                AnalyticsHelper.trackEvent("Market", uriGP, null);
                AnalyticsHelper.trackEventLocal("Market", "Amazon");
            } else {
                Toast.makeText(context, "Unable to open market link.", Toast.LENGTH_SHORT).show();
            }
        }

        /*
         * Using Google Play
         */
        else {
            String uriGP = "market://" + externalUrl;

            String uriURL;
            // App details and developer pages sit under /store/apps/. Other paths go under
            // /store/.
            if (externalUrl.startsWith("details?") || externalUrl.startsWith("developer?"))
                uriURL = "http://play.google.com/store/apps/" + externalUrl;
            else
                uriURL = "http://play.google.com/store/" + externalUrl;

            StoreLauncher.openUri(context, uriGP, uriURL);
            AnalyticsHelper.trackEvent("Market", uriGP, null);
            AnalyticsHelper.trackEventLocal("Market", "Google Play");
        }

        // This runs on every path, including the failed Amazon lookup.
        AnalyticsHelper.trackView("Market");
    }
}
