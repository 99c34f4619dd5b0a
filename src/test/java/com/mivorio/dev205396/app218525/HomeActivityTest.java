/*
 * Tests the home screen: that its list shows twelve rows with icons and that each of the first
 * eleven starts its own screen, that About shows the app's details, and that no ad is shown. The
 * tall screen qualifier on the class lets every row be laid out as a child view, which the row
 * checks rely on. Each started intent is taken in turn from the activity's shadow.
 */
package com.mivorio.dev205396.app218525;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * 880dp of height is enough for all twelve rows to become child views; getChildCount counts only
 * rows that were laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h880dp")
public class HomeActivityTest {

    private static final String PKG = "com.mivorio.dev205396.app218525.";

    @Test
    public void listsTwelveEntriesWithIconsAndATapStartsThatScreen() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = home.getListView();
        // Icons are waited for first, because the loop below asserts that every row has a
        // drawable.
        AppStart.waitForIcons(list);

        // Twelve rows: eleven screens plus the store entry at position 11, which StoreLinkTest
        // covers.
        assertEquals(12, list.getAdapter().getCount());
        assertEquals(12, list.getChildCount());
        for (int i = 0; i < 12; i++) {
            assertNotNull("icon " + i, ((ImageView) list.getChildAt(i).findViewById(R.id.home_row_icon)).getDrawable());
        }
        assertEquals("Photo Gallery", ((TextView) list.getChildAt(10).findViewById(R.id.home_row_title)).getText());

        String[] expected = { "Youtube31388", "Youtube31390", "Youtube31391", "Youtube31470", "Youtube31671",
                "Youtube31754", "Youtube32081", "Youtube32339", "Youtube32443", "Youtube32642", "Gallery13398" };
        for (int i = 0; i < expected.length; i++) {
            // Each click starts exactly one activity, whose intent is taken at once so the next
            // click's intent is the next one seen.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(PKG + expected[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void aboutFromTheMenuShowsNameVersionDeveloperLinkAndAnalyticsNotice() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertTrue(home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.about, 0));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("About Mivorio", shadowOf(dialog).getTitle().toString());
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
        Spanned developer = (Spanned) ((TextView) dialog.findViewById(R.id.app_developer)).getText();
        // The developer line is a Spanned text, and its first URLSpan must carry the developer
        // link.
        URLSpan[] links = developer.getSpans(0, developer.length(), URLSpan.class);
        assertEquals("http://www.appmaker.example", links[0].getURL());
        // The analytics notice is visible by default; SettingsActivityTest shows it hidden after
        // opting out.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void withEveryNetworkDisabledNoAdIsShown() {
        // the caller-ads opt-in (com.daldevik) already answered, so the first start shows no dialog of its own
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("adrock_opt_in_answered", true).commit();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        LinearLayout container = new LinearLayout(home);

        // With no network active, showBanner returns false and adds no view to the container, and
        // showInterstitial returns false as well.
        assertFalse(AdManager.showBanner(home, container, ViewUtils.SlideDirection.UP));
        assertEquals(0, container.getChildCount());
        assertFalse(AdManager.showInterstitial(home));
    }
}
