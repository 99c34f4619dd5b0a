/*
 * Tests drive the caller-ID SDK through its opt-in dialog and through simulated calls, then check
 * the overlay window, how it closes and the events it records. Helpers from AdRockTestBase start
 * the app, place and end calls, find windows and read the recorded events. Whether an overlay
 * appears depends on the SDK's enabled state. That state is set by the opt-in choice, by
 * startApp's argument or by enableSdk, so each test fixes it before the first call.
 */
package com.daldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;

import com.daldevik.adrock.ui.CallerIdView;
import com.daldevik.adrock.ui.OptInDialogView;
import com.daldevik.ads.SdkInitializer;
import com.mivorio.dev205396.app218525.SettingsActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The SDK's start and the overlay on an outgoing call. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdOverlayTest extends AdRockTestBase {

    /**
     * Rejecting the opt-in turns the SDK off. A later start, call and call end must then produce
     * no new dialog, no overlay and no events.
     */
    @Test
    public void optInShowsTermsAndRejectKeepsTheSdkOff() throws Exception {
        startApp(null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        OptInDialogView optIn = find(dialog, OptInDialogView.class);
        assertTrue(text(optIn).contains("Thank you for downloading Mivorio"));
        assertTrue(text(optIn).contains("terms of service"));
        optIn.getReject().performClick();
        assertTrue(SdkInitializer.getInstance(app).isDisabled());

        startApp(null);
        // The latest dialog still has the first dialog's decor view, so the second start did not
        // raise a new opt-in.
        assertEquals(ShadowDialog.getLatestDialog().getWindow().getDecorView(), dialog);
        call("5550100");
        // The real sleep gives background call handling time to run before idle drains the main
        // looper. With the SDK disabled, no overlay window may appear even after that.
        Thread.sleep(300);
        idle();
        assertNull(window(CallerIdView.class));
        endCall();
        Thread.sleep(300);
        // No events are recorded for a call made while the SDK is disabled.
        assertEquals(0, events(0).length());
    }

    @Test
    public void knownNumberShowsTheOverlayClosedByTimerAndByCloseButton() throws Exception {
        // This start leaves the SDK enabled, as the next assertion confirms.
        startApp(true);
        assertFalse(SdkInitializer.getInstance(app).isDisabled());
        // The number is dialled with a dash, but the opened event later reports it as "+5550100",
        // so the separators are stripped before the number is used.
        call("555-0100");
        await(() -> window(CallerIdView.class) != null);
        CallerIdView overlay = window(CallerIdView.class);
        String shown = text(overlay);
        assertTrue(shown, shown.contains("555-0100") && shown.contains("Harbor Pizza"));
        assertTrue(text(overlay.getAdLayoutView()).contains("Harbor Pizza: 2 for 1"));
        assertEquals(View.VISIBLE, overlay.getAdsContainer().getVisibility());

        // Advancing the main looper's clock by 8000 ms fires the overlay's close timer. The closed
        // event below reports closed_by_timer with the same 8000 ms timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        assertNull(window(CallerIdView.class));
        endCall();

        call("555-0100");
        await(() -> window(CallerIdView.class) != null);
        // The second call is closed with the X button. The window is already gone right after the
        // click, with no looper idling.
        window(CallerIdView.class).getBtnClose().performClick();
        assertNull(window(CallerIdView.class));
        endCall();

        // Both calls have ended, so their events can be read. The index passed to event picks
        // among events of the same name: closed event 0 came from the timer and closed event 1
        // from the button.
        JSONArray events = events(4);
        JSONObject opened = event(events, "Caller Id Opened", 0);
        assertEquals("callerid_dialog", opened.getString("group"));
        assertEquals("+5550100", opened.getString("e164"));
        assertEquals(101, opened.getJSONArray("ads").getInt(0));
        assertEquals(1, opened.getInt("ads_amount"));
        assertEquals("mivorio-218525", opened.getString("app_key"));
        // Only the presence of the timing fields is checked, because their values depend on real
        // elapsed time.
        assertTrue(opened.has("interception_time") && opened.has("resolution_time"));
        JSONObject byTimer = event(events, "Caller Id Closed", 0);
        assertTrue(byTimer.getBoolean("closed_by_timer"));
        assertEquals(8000, byTimer.getInt("timer_timeout_milliseconds"));
        assertTrue(event(events, "Caller Id Closed", 1).getBoolean("closed_via_x_button"));
    }

    @Test
    public void numberWithoutAdsShowsThePlainFooter() throws Exception {
        // Enabling the SDK before the start lets the overlay appear without any opt-in step.
        enableSdk();
        startApp(null);
        call("+1 555 0199");
        await(() -> window(CallerIdView.class) != null);
        CallerIdView overlay = window(CallerIdView.class);
        assertTrue(text(overlay).contains("City Library"));
        // This number has no ad, so the ads container is GONE and the footer takes its place.
        assertEquals(View.GONE, overlay.getAdsContainer().getVisibility());
        assertEquals(View.VISIBLE, overlay.getFooter().getVisibility());
        assertTrue(text(overlay.getFooter()).contains("via Mivorio"));
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void highDensitiesOutsideTheNamedBucketsGetTheLargeSizes() throws Exception {
        enableSdk();
        startApp(null);
        call("5550199");
        await(() -> window(CallerIdView.class) != null);
        // The close button is a ViewGroup, and its first child is the icon whose width is checked.
        assertEquals(40, ((ViewGroup) window(CallerIdView.class).getBtnClose()).getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void footerHidesTheOverlayAndOpensSettingsAtTheCallsEnd() throws Exception {
        enableSdk();
        startApp(null);
        call("5550199");
        await(() -> window(CallerIdView.class) != null);
        // Tapping the footer removes the overlay at once but starts no activity yet. Settings open
        // only when the call ends.
        window(CallerIdView.class).getFooter().performClick();
        assertNull(window(CallerIdView.class));
        assertNull(shadowOf(app).getNextStartedActivity());

        endCall();
        // The settings intent is started at the call's end. Its action resolves to an alias whose
        // targetActivity is SettingsActivity.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("com.daldevik.adrock.OPEN_SETTINGS_INTENT", settings.getAction());
        assertEquals("com.mivorio.dev205396.app218525.SettingsActivity",
                app.getPackageManager().resolveActivity(settings, 0).activityInfo.targetActivity);
        // opened once: the next call's end, after the server's 404 for the number, opens nothing
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The executor override above runs AsyncTasks inline, so the number lookup completes
        // inside call. The null window checked next is therefore the final outcome, not a lookup
        // still in flight.
        call("5550123");
        assertNull(window(CallerIdView.class));
        endCall();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The settings screen is built from the same intent. Its caller-ads checkbox starts
        // checked because the SDK is enabled. Unchecking it disables the SDK immediately, so the
        // preference writes through to SdkInitializer.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        CheckBoxPreference callerAds = (CheckBoxPreference) screen.findPreference(SdkInitializer.KEY_ENABLED);
        assertTrue(callerAds.isChecked());
        callerAds.setChecked(false);
        assertTrue(SdkInitializer.getInstance(app).isDisabled());
    }
}
