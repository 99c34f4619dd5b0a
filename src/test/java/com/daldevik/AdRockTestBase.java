/*
 * Base for the SDK tests. Before each test it saves the default uncaught-exception handler, clears
 * the SDK's static state and starts the ad server on port 8182. After each test it stops the
 * server and puts the handler back. The helpers send the call broadcasts, idle the main looper,
 * poll with await, walk view trees, find windows added through the WindowManager and read the
 * tracking events the server has received.
 */
package com.daldevik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldevik.adrock.ui.OptInDialogView;
import com.daldevik.ads.SdkInitializer;
import com.mivorio.dev205396.app218525.HomeActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.servers.AdServer;

/** Starts the ad server stand-in and the app as it starts the SDK; calls go through broadcasts. */
public abstract class AdRockTestBase {
    protected Application app;
    private HttpServer adServer;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void startServer() throws Exception {
        // Saved before any test or SDK start can replace it, so stopServer can put back the one in
        // place before the test.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        resetSdk();
        adServer = AdServer.start(8182, AdServer.DATA);
    }

    protected static void resetSdk() throws Exception {
        // the SDK's singletons outlive a test; each test starts from a fresh process
        for (String name : new String[] {"adrock.AdRock", "ads.SdkInitializer", "ads.AnalyticsTracker",
                "ads.DeviceReporter", "ads.CallEnder", "ads.PhoneResolver", "adrock.ui.CallerIdDialog",
                "adrock.ui.PostCallController", "analytics.TrackingUrlBuilder", "adrock.ui.LandingPage"}) {
            // An unknown class name throws here and fails the test before it starts.
            for (Field field : Class.forName("com.daldevik." + name).getDeclaredFields()) {
                // Only static, non-final object fields are cleared: primitives cannot take null,
                // and final statics cannot be set this way.
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                        && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    @After
    public void stopServer() {
        adServer.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** The app's first start; with accept non-null it answers the opt-in dialog. */
    protected HomeActivity startApp(Boolean accept) {
        // setup creates, starts and resumes the activity. Any opt-in dialog it opens is then read
        // back as the latest dialog.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        if (accept != null) {
            // With no dialog shown, the latest dialog is null and this line throws.
            OptInDialogView optIn = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), OptInDialogView.class);
            (accept ? optIn.getAccept() : optIn.getReject()).performClick();
        }
        return home;
    }

    /** Every text shown under root, one a line. */
    protected static String text(View root) {
        StringBuilder all = new StringBuilder();
        // Walks depth-first, parent before children, so the text comes out in view-tree order.
        if (root instanceof TextView) {
            all.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.append(text(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all.toString();
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        // Depth-first: root itself when it matches, else the first match in child order, else
        // null.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected void enableSdk() {
        // commit writes synchronously, so both flags are stored before the next startApp reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("adrock_opt_in_answered", true).putBoolean(SdkInitializer.KEY_ENABLED, true).commit();
    }

    protected void call(String number) {
        // The outgoing-call broadcast carries the dialed number, and idle lets the receivers run
        // before returning.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        idle();
    }

    protected void endCall() {
        // The idle phone state marks the call as over.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first window of the given class added through the WindowManager, or null. */
    protected <T extends View> T window(Class<T> type) {
        // Goes through the views in the order the shadow lists them, so when two windows share a
        // type the first listed wins.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds (background work lands there). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Five seconds of wall time. The condition is checked after each idle, so it can pass on
        // the first round.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is the only way out of the loop besides the
                // condition holding.
                fail("timed out");
            }
            // The pause gives work on other threads time to post before the next idle.
            Thread.sleep(20);
        }
    }

    /** The tracking events the stand-in received, once there are at least min of them. */
    protected static JSONArray events(int min) throws Exception {
        final JSONArray[] events = new JSONArray[1];
        await(() -> {
            // The whole list is fetched each round, so the result holds every event received so
            // far, possibly more than min.
            try (InputStream in = new URL("http://127.0.0.1:8182/track").openStream()) {
                events[0] = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            return events[0].length() >= min;
        });
        return events[0];
    }

    /** The properties of the index-th event of that name, or null. */
    protected static JSONObject event(JSONArray events, String name, int index) throws Exception {
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // index counts down only on names that match, so index 1 picks the second event of
            // that name. getString throws if an event has no name key.
            if (event.getString("event").equals(name) && index-- == 0) {
                return event.getJSONObject("properties");
            }
        }
        return null;
    }
}
