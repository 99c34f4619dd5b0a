package com.mivorio.dev205396.app218525;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    private static final String SUBLINK = "details?id=com.mivorio.dev205396.app218525";

    /** Taps the store entry, the last one of the home screen, and returns the intent it started. */
    private static Intent tapStoreEntry() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = home.getListView();
        // Position 11 is the store entry; no row view is passed, only the position and id.
        list.performItemClick(null, 11, 11);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Makes only the given web URL resolvable, as on a device with a browser and no store app. */
    private static void onlyBrowserFor(String url) {
        // With activity checking on, starting an intent that nothing resolves fails instead of
        // being recorded, which pushes the app onto its fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only this exact ACTION_VIEW URL gets a handler, so the store-app link still fails while
        // the web page resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    @Test
    public void googlePlayLinkThenItsWebPageWhenNoStoreAppHandlesIt() {
        Intent market = tapStoreEntry();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://" + SUBLINK, market.getDataString());

        String web = "http://play.google.com/store/apps/" + SUBLINK;
        onlyBrowserFor(web);
        // The second tap, now that the market link cannot resolve, opens the web page built from
        // the same sublink.
        assertEquals(web, tapStoreEntry().getDataString());
    }

    @Test
    public void amazonDeviceGetsTheAppstoreFormAndItsWebPage() {
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/android?p=com.mivorio.dev205396.app218525", tapStoreEntry().getDataString());

        String web = "http://www.amazon.com/gp/mas/dl/android?p=com.mivorio.dev205396.app218525";
        onlyBrowserFor(web);
        assertEquals(web, tapStoreEntry().getDataString());
    }

    @Test
    public void amazonDeviceWithASublinkItCannotConvertShowsAToast() {
        ShadowBuild.setManufacturer("Amazon");
        final Application app = RuntimeEnvironment.getApplication();
        final Resources real = app.getResources();
        // These resources return a sublink without the "details?id=" form for the store sublink
        // id, and pass every other id on to the real resources.
        final Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market6757_sublink ? "apps/collection/featured" : super.getString(id);
            }
        };
        // Market6757 is given a context whose getApplicationContext returns the overriding
        // resources, so that context is where the odd sublink comes from.
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return res;
                    }
                };
            }
        };

        new Market6757().runIntent(context);

        assertEquals("Unable to open market link.", ShadowToast.getTextOfLatestToast());
        // The failure leaves only the toast: no intent is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
