/*
 * Runs the ad SDK through simulated calls and checks the windows it adds, the activities it starts
 * and the tracking events the local ad server records. Each test enables the SDK in preferences or
 * answers the opt-in, starts the app, then places and ends calls by broadcast. The error-report
 * test starts its own HTTPS server and swaps the default socket factory and uncaught-exception
 * handler. The factory is restored in finally, and the base class restores the handler after each
 * test.
 */
package com.daldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daldevik.adrock.ui.CallerIdView;
import com.daldevik.adrock.ui.LandingPage;
import com.daldevik.adrock.ui.PostCallView;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import stubs.servers.ErrbitServer;

/** The post-call window, the ad click paths and the error reports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdClickPostCallTest.EndCallTelecom.class)
public class AdClickPostCallTest extends AdRockTestBase {

    /** Keeps whether the SDK ended the call; Robolectric's TelecomManager does not. */
    @Implements(TelecomManager.class)
    public static class EndCallTelecom extends ShadowTelecomManager {
        /**
         * Static, so the test reads it without reaching the shadow instance. It keeps its value
         * between tests unless a test resets it.
         */
        static boolean ended;

        @Implementation
        @Override
        public boolean endCall() {
            // Reports the call as ended to the caller.
            ended = true;
            return true;
        }
    }

    /**
     * One idle may not be enough for the caller-id window to appear, so await keeps idling until
     * it shows or five seconds pass.
     */
    private void callAndShow(String number) throws Exception {
        call(number);
        await(() -> window(CallerIdView.class) != null);
    }

    @Test
    public void callsEndShowsThePostCallPageClosedByButtonAndTimer() throws Exception {
        enableSdk();
        startApp(null);
        // As the assertion below shows, this number's post-call page is the one loaded in the
        // window.
        callAndShow("5550100");
        endCall();
        PostCallView postCall = window(PostCallView.class);
        assertNotNull(postCall);
        WebView page = find(postCall, WebView.class);
        assertEquals("http://127.0.0.1:8182/page/harbor-pizza", shadowOf(page).getLastLoadedUrl());
        // True means the client takes the SDK's own scheme itself, so the WebView never loads it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "adrock://"));
        postCall.getBtnClose().performClick();
        assertNull(window(PostCallView.class));

        callAndShow("5550100");
        endCall();
        assertNotNull(window(PostCallView.class));
        // Ten seconds of looper time run out the post-call timer, which closes the window without
        // a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertNull(window(PostCallView.class));

        // Waits until at least eight events have arrived, so the second call's close is already
        // recorded before the lookups.
        JSONArray events = events(8);
        // Index 0 is the first call's event and index 1 the second's, because event counts matches
        // by name in arrival order.
        assertEquals(7, event(events, "Post Call Opened", 0).getInt("post_call_id"));
        assertEquals("post_call_dialog", event(events, "Post Call Opened", 1).getString("group"));
        assertTrue(event(events, "Caller Id Closed", 0).getBoolean("closed_via_phone"));
        assertTrue(event(events, "Post Call Closed", 0).getBoolean("closed_via_x_button"));
        // The second close came from the timer, so it carries the timeout instead of the button
        // flag.
        assertEquals(10000, event(events, "Post Call Closed", 1).getInt("timer_timeout_milliseconds"));
    }

    @Test
    public void aPostCallPageOpenedInTheBrowserDoesNotStandForTheNextCallsPage() throws Exception {
        enableSdk();
        startApp(null);
        callAndShow("5550102");
        endCall();
        // This number's post-call page is started as an outside activity rather than shown in a
        // window.
        assertEquals("http://127.0.0.1:8182/page/bay-ferry", shadowOf(app).getNextStartedActivity().getDataString());

        callAndShow("5550100");
        endCall();
        // No new activity start, plus a window with its own page, shows the earlier browser page
        // was not reused for this call.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("http://127.0.0.1:8182/page/harbor-pizza",
                shadowOf(find(window(PostCallView.class), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void landingPageOpensAStoreLinkHeldBeforeItShowsOnceAndTakesActionsWithoutData() throws Exception {
        enableSdk();
        startApp(null);
        ActivityController<LandingPage> landing = Robolectric.buildActivity(LandingPage.class,
                new Intent(app, LandingPage.class).putExtra("url", "http://127.0.0.1:8182/page/bay-ferry")).create();
        WebView web = find(landing.get().getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // While the activity is only created, the store link is held: the client claims it but
        // starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.bayferry"));
        assertNull(shadowOf(app).getNextStartedActivity());
        landing.start().resume();
        // Resuming opens the held link, with the market URI turned into the store's web address.
        assertEquals("http://play.google.com/store/apps/details?id=com.bayferry",
                shadowOf(app).getNextStartedActivity().getDataString());
        // A second resume starts nothing, so the held link is opened only once.
        landing.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(web, "adrock://"));
        assertTrue(client.shouldOverrideUrlLoading(web, "adrock://showOptions"));
        // Neither SDK-scheme link, with or without an action, finishes the page.
        assertFalse(landing.get().isFinishing());
    }

    @Test
    public void adClickedForAfterTheCallOpensTheLandingPageAtTheCallsEnd() throws Exception {
        enableSdk();
        startApp(null);
        callAndShow("5550100");
        // Clicking the ad closes the caller-id window but starts nothing until the call ends.
        window(CallerIdView.class).getAdLayoutView().performClick();
        assertNull(window(CallerIdView.class));
        assertNull(shadowOf(app).getNextStartedActivity());

        endCall();
        // At the call's end the landing page opens instead of the post-call window.
        assertNull(window(PostCallView.class));
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingPage.class.getName(), landing.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8182/click/101", landing.getStringExtra("url"));
        LandingPage page = Robolectric.buildActivity(LandingPage.class, landing).setup().get();
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        assertEquals("http://127.0.0.1:8182/click/101", shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After one second of looper time, some line of the page's text must be a two-digit number
        // from 20 to 29.
        assertTrue(text(page.getWindow().getDecorView()).matches("(?s).*\n2[0-9]\n.*"));

        // At least three events. The ad click carries the clicked ad's id, and the caller-id close
        // is flagged as caused by the click.
        JSONArray events = events(3);
        assertEquals(101, event(events, "Ad Clicked", 0).getInt("ad_id"));
        assertTrue(event(events, "Caller Id Closed", 0).getBoolean("closed_via_ad_click"));
    }

    @Test
    public void adClickedForNowOpensTheTrackedUrlEndsTheCallAndLeavesATrayNotification() throws Exception {
        enableSdk();
        startApp(null);
        // a host that does not declare the landing page
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, LandingPage.class));
        // Reset here because the static flag would otherwise keep a true from an earlier test.
        EndCallTelecom.ended = false;
        callAndShow("5550101");
        // The click shows a toast, ends the call and opens the tracked link in a browser with the
        // on-call source.
        window(CallerIdView.class).getAdLayoutView().performClick();
        assertEquals("Opening Quick Cabs", ShadowToast.getTextOfLatestToast());
        assertTrue(EndCallTelecom.ended);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8182/click/102?src=on_call&ref=qc-102", browser.getDataString());

        endCall();
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        // After the call, notification id 1 in the tray carries the same link with the tray
        // source.
        Notification tray = shadowOf(manager).getNotification(1);
        assertEquals("Quick Cabs app", tray.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("http://127.0.0.1:8182/click/102?src=tray&ref=qc-102",
                shadowOf(tray.contentIntent).getSavedIntent().getDataString());
    }

    /**
     * Reads what the error-report server has received so far, over HTTPS with the default socket
     * factory the test sets.
     */
    private static String notices() throws Exception {
        try (InputStream in = new URL("https://127.0.0.1:8183/notifier_api/v2/notices").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Throwing on a separate thread sends the exception to the default uncaught-exception chain.
     * join returns only after that chain has run.
     */
    private static void crash() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("no such feed");
        });
        thread.start();
        thread.join();
    }

    @Test
    public void uncaughtExceptionReachesErrbitOnlyWithTheSdkEnabled() throws Exception {
        HttpServer errbit = ErrbitServer.start(8183);
        // this machine trusts the stand-in's self-signed certificate
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ErrbitServer.sslContext(errbit).getSocketFactory());
        // One-element arrays let the handler lambda hand results back to the test.
        final Throwable[] passedOn = new Throwable[1];
        final String[] sentBefore = new String[1];
        // stands for the platform's handler, which ends the process
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            passedOn[0] = e;
            try {
                sentBefore[0] = notices();
            } catch (Exception io) {
                throw new RuntimeException(io);
            }
        });
        try {
            startApp(false);
            crash();
            assertNotNull(passedOn[0]);
            // Gives any late report time to arrive before checking that the server received none.
            Thread.sleep(300);
            assertEquals("<notices></notices>", notices());

            // a fresh install, where Accept on the first start's opt-in turns the reports on in that same run
            resetSdk();
            PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
            startApp(true);
            crash();
            // The text read inside the handler, so these checks prove the report was sent before
            // the exception was passed on.
            String notice = sentBefore[0];
            assertTrue(notice.contains("<api-key>mivorio-218525</api-key>"));
            assertTrue(notice.contains("<class>java.lang.IllegalStateException</class>"));
            assertTrue(notice.contains("no such feed"));
            assertTrue(notice.contains("<var key=\"package\">com.mivorio.dev205396.app218525</var>"));
            assertTrue(notice.contains("<var key=\"make\">" + Build.MANUFACTURER + "</var>"));
        } finally {
            // Restores the factory even when an assertion fails, so later tests are unaffected.
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
            errbit.stop(0);
        }
    }
}
