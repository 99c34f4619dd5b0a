/*
 * Tests the analytics checkbox in settings: the home menu opens SettingsActivity, and toggling the
 * first preference row switches tracking off and on. The effect is checked in two places: whether
 * a tracked screen view lands in the tracker's views list, and whether the About dialog shows its
 * analytics notice. The tracker keeps adding views only while the opt-out preference is unset.
 */
package com.mivorio.dev205396.app218525;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Taps the analytics checkbox, the first row of the settings list. */
    private static void tapAnalyticsBox(SettingsActivity settings) {
        ListView list = settings.getListView();
        // Idling lets the preference list lay out its rows, so child 0 exists before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    /** Opens About from the home menu and returns the visibility of its analytics notice. */
    private static int aboutNoticeVisibility() {
        // A fresh home activity is set up for each call, so the dialog reads the setting as it
        // stands at that moment.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.about, 0);
        Dialog about = ShadowDialog.getLatestDialog();
        return about.findViewById(R.id.analytics_notice).getVisibility();
    }

    @Test
    public void untickingOptsOutAndTickingOptsBackIn() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertTrue(home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.settings, 0));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // The checkbox under key ENABLE_ANALYTICS starts ticked, meaning tracking is on.
        CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("ENABLE_ANALYTICS");
        assertTrue(box.isChecked());
        // EasyTracker hands out the tracker for one fixed id from a single GoogleAnalytics
        // instance, so this is the same object later views are recorded on.
        Tracker tracker = EasyTracker.getInstance().getTracker();

        tapAnalyticsBox(settings);
        assertFalse(box.isChecked());
        // While opted out the tracker drops views, so the list size must not change.
        int before = tracker.views.size();
        AnalyticsHelper.trackView("Opted out");
        assertEquals(before, tracker.views.size());
        assertEquals(View.GONE, aboutNoticeVisibility());

        tapAnalyticsBox(settings);
        assertTrue(box.isChecked());
        AnalyticsHelper.trackView("Opted in");
        // After ticking again the new view is the last one recorded, and the About notice is back.
        assertEquals("Opted in", tracker.views.get(tracker.views.size() - 1));
        assertEquals(View.VISIBLE, aboutNoticeVisibility());
    }
}
