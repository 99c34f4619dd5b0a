/*
 * Tests EvvatorConnector.showInterstitial end to end. A plain activity calls it, the test checks
 * that the started intent targets InterstitialActivity, then builds that activity itself. The
 * activity loads an ad from EvvatorServer on port 8184 and reacts to taps. Each test gets a fresh
 * server, started before it and stopped after it. Work off the main thread is awaited by polling
 * with real sleeps and main-looper idling. Views are found by position: the content's first child
 * holds a row with the close button at child 0 and the ad image container at child 1.
 */
package com.evvator.publisherlibrary;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.evvator.publisherlibrary.activity.InterstitialActivity;
import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.servers.EvvatorServer;

/** The interstitial from showInterstitial, against the Evvator stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = EvvatorServer.start(8184);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The caller's part: showInterstitial from an activity, then the activity it starts. */
    private InterstitialActivity show(String slotId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's NetworkInfo objects carry no type name, which a device's always do
        for (NetworkInfo info : host.getSystemService(ConnectivityManager.class).getAllNetworkInfo())
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        // The connector gets an app id and a slot id. Robolectric only records the activity
        // started from the host, so the test builds that activity from the captured intent.
        new EvvatorConnector("app-7", slotId).showInterstitial(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(InterstitialActivity.class, started).setup().get();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps (about five seconds) and returns early once done
     * holds. It never fails on its own, so a timeout shows up in the caller's next assertion.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static ImageView adImage(Activity activity) throws InterruptedException {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The wait ends on either outcome, because an activity without an ad finishes instead of
        // adding views. assertFalse then fails early if no ad arrived.
        await(() -> content.getChildCount() > 0 || activity.isFinishing());
        assertFalse(activity.isFinishing());
        ViewGroup main = (ViewGroup) content.getChildAt(0);
        // The image is the first child of the second child of the activity's main layout.
        return (ImageView) ((ViewGroup) main.getChildAt(1)).getChildAt(0);
    }

    @Test
    public void showsTheAdImageFromTheServerAndTheCloseButtonFinishes() throws Exception {
        InterstitialActivity activity = show("1001");
        // A width of 300 pixels identifies the bitmap served for slot 1001.
        assertEquals(300, ((BitmapDrawable) adImage(activity).getDrawable()).getBitmap().getWidth());
        ViewGroup main = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) ((ViewGroup) main.getChildAt(0)).getChildAt(0)).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOnTheAdOpensTheClickLinkAndFinishes() throws Exception {
        InterstitialActivity activity = show("1001");
        adImage(activity).performClick();
        // The tap opens the click link and then finishes, asynchronously, so the test waits for
        // finishing before reading the started intent.
        await(activity::isFinishing);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/ads/1", browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownSlotFinishesWithoutAnAd() throws Exception {
        // The server knows no slot 9999, so the activity finishes without adding any view to its
        // content.
        InterstitialActivity activity = show("9999");
        await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void failedClickKeepsTheAdOpenAndTheNextTapStillWorks() throws Exception {
        InterstitialActivity activity = show("1002");
        ImageView ad = adImage(activity);
        // Stopping the server before the tap makes the click's request fail. After the wait the
        // activity is still open and nothing was started.
        server.stop(0);
        ad.performClick();
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The server restarts on the same port, and the second tap on the same view succeeds, so a
        // failed click leaves the handler usable.
        server = EvvatorServer.start(8184);
        ad.performClick();
        await(activity::isFinishing);
        assertEquals("http://www.example.com/ads/2", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
