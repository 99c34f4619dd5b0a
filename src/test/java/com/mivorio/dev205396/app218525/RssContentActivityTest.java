/*
 * Tests the RSS item screen, launched with title, link, description, date and an open-in-app flag
 * as intent extras. With the flag off, the screen builds its own page and hands it to the WebView;
 * with it on, the WebView loads the link itself. The WebView shadow records what it was last
 * given, and the share text is read from the action-bar share model through reflection.
 */
package com.mivorio.dev205396.app218525;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssContentActivityTest {
    private static final String LINK = "http://www.youtube.com/watch?v=v316713";

    /**
     * Builds the launch intent the way a feed list would, with every extra the screen reads, then
     * idles the looper so posted work has loaded the WebView before the caller looks.
     */
    private RSSContentActivity open(boolean openLinkInApp) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RSSContentActivity.class)
                .putExtra("title", "Reefing the main").putExtra("link", LINK)
                .putExtra("description", "<p>Two reefs in a blow.</p>").putExtra("FORMATTED_DATE", "12 Feb 2014")
                .putExtra("OPEN_LINK_IN_APP", openLinkInApp);
        RSSContentActivity activity = Robolectric.buildActivity(RSSContentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsTheItemInItsWebViewAndSharesTitleAndLink() throws Exception {
        RSSContentActivity activity = open(false);
        WebView web = (WebView) activity.findViewById(R.id.rssContentWebView);
        // The shadow keeps the HTML of the last loadDataWithBaseURL call, which must contain the
        // title, the date, the raw description and the link as an href.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Reefing the main") && html.contains("12 Feb 2014")
                && html.contains("<p>Two reefs in a blow.</p>") && html.contains("href=\"" + LINK + "\""));

        // ShareActionProvider hands its intent to the chooser model of its history file.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class);
        Method getIntent = model.getMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        // Same reflection path as GalleryTest: the static get for the share history file, then
        // that model's intent.
        Intent share = (Intent) getIntent.invoke(get.invoke(null, activity, "share_history.xml"));
        // The shared text is the title, a colon and a space, then the link.
        assertEquals("Reefing the main: " + LINK, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openLinkInAppLoadsTheLink() {
        WebView web = (WebView) open(true).findViewById(R.id.rssContentWebView);
        // With the flag set, the link itself is loaded rather than a built page.
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
    }
}
