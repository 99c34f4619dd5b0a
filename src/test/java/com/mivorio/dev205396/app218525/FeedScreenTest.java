/*
 * Tests the Youtube screens, whose fetches go through RssService. Robolectric only records started
 * services, so runService takes the next started intent, runs onHandleIntent on the test thread,
 * destroys the service and idles the main looper so its broadcasts reach the screen. Every screen
 * shows a header row plus three videos from FEEDS, which is why lists count 1 before a fetch and 4
 * after one. A temporary folder with no feed files lets the error test swap in a server that
 * cannot serve the normal feed.
 */
package com.mivorio.dev205396.app218525;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.servers.FeedServer;

/** The feed screens against the stand-in feed server, with the test as the host that runs RssService. */
@RunWith(RobolectricTestRunner.class)
public class FeedScreenTest {
    /**
     * Resolved against the working directory, so the tests expect to run from the project root.
     */
    private static final Path FEEDS = Paths.get("stubs/servers/feeds");
    private HttpServer server;
    private Application app;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        server = FeedServer.start(8181, FEEDS);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the service for the intent the screen started, as the system would, and delivers its broadcasts. */
    private void runService() {
        // getNextStartedService consumes the intent, so each call handles exactly one start. If
        // the screen started no fetch, the test fails with the message shown.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no fetch started", intent);
        RssService service = Robolectric.buildService(RssService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Destroying the service after handling mirrors the system's lifecycle. The last test
        // shows this ends the service's worker thread.
        service.onDestroy();
        // Idling the main looper delivers the broadcasts the service posted, which refreshes the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<Youtube31388> openFilled() {
        // setup runs the activity through resume, which starts the first fetch that runService
        // then handles.
        ActivityController<Youtube31388> controller = Robolectric.buildActivity(Youtube31388.class).setup();
        runService();
        return controller;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeOpensAFeedScreenThatListsTheChannelsVideos() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(home.getListView()).performItemClick(0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        Youtube31388 screen = Robolectric.buildActivity(Youtube31388.class, opened).setup().get();
        ListView list = screen.getListView();
        // Before the fetch, only the pull-to-refresh header row is in the list.
        assertEquals(1, list.getAdapter().getCount());

        runService();
        // the pull-to-refresh header is row 0, the videos follow newest first
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Morning stretch routine", text(row, R.id.entry_title));
        assertTrue(text(row, R.id.entry_date), text(row, R.id.entry_date).contains("2014"));
        assertEquals("Cool-down breathing", text(list.getAdapter().getView(3, null, list), R.id.entry_title));
        // the thumbnails arrive from a worker thread through the main looper
        for (int i = 0; i < 200 && thumbnail(row) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // The first pass checks position 1's row. Later passes rebuild position 3's row each
            // time, so a bitmap that has just arrived is picked up.
            row = list.getAdapter().getView(3, null, list);
        }
        assertNotNull("thumbnail", thumbnail(row));
    }

    /** The thumbnail's bitmap; the row's ImageView holds an empty drawable until it arrives. */
    private static Bitmap thumbnail(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.entry_thumb)).getDrawable()).getBitmap();
    }

    @Test
    public void pullAndTheRefreshItemFetchAgainButAResumeWithinFiveMinutesDoesNot() {
        ActivityController<Youtube31388> controller = openFilled();
        Youtube31388 screen = controller.get();
        // Pausing and resuming right after a fetch starts no new one.
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());

        View pull = screen.findViewById(R.id.pull_refresh_list);
        long t = SystemClock.uptimeMillis();
        // A press at y 10, moves to 60 and then 600, and a release at 600: a long downward drag on
        // the header that triggers a fetch.
        int[][] gesture = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 },
                { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } };
        for (int[] e : gesture) {
            // All four events share t as their down and event time, with x fixed at 100 and no
            // meta state.
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        runService();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        runService();
        assertEquals(4, screen.getListView().getAdapter().getCount());
    }

    @Test
    public void tapOpensTheVideoLongPressSharesItAndAboutShowsTheDialog() {
        Youtube31388 screen = openFilled().get();
        ListView list = screen.getListView();
        // With no app registered for the vnd.youtube scheme, the tap opens the web watch link.
        shadowOf(list).performItemClick(1);
        assertEquals("http://www.youtube.com/watch?v=v313883", shadowOf(screen).getNextStartedActivity().getDataString());

        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.activityInfo.name = "Watch";
        // Once an activity resolves the vnd.youtube intent, the same tap opens that scheme
        // instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:v313883")), player);
        shadowOf(list).performItemClick(1);
        assertEquals("vnd.youtube:v313883", shadowOf(screen).getNextStartedActivity().getDataString());

        // The long press starts a chooser wrapping a share intent. For this item the shared text
        // is the link followed by a colon and a space.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.youtube.com/watch?v=v313883: ", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anErrorStatusOrABrokenFeedToastsAndLeavesTheList() throws Exception {
        Youtube31388 screen = openFilled().get();
        // The restarted server serves the empty temporary folder, so the refresh fails. The screen
        // shows the error toast and keeps its four rows.
        server.stop(0);
        server = FeedServer.start(8181, folder.getRoot().toPath());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runService();
        assertEquals("Error parsing XML", ShadowToast.getTextOfLatestToast());
        assertEquals(4, screen.getListView().getAdapter().getCount());

        ShadowToast.reset();
        // The second entry is never closed, so the document cannot be parsed. The list keeps its
        // old four rows and shows no part of the new entry.
        Files.writeString(folder.getRoot().toPath().resolve("31388.xml"), "<feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<entry><title>New</title><link href=\"http://www.youtube.com/watch?v=new\"/></entry><entry>");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runService();
        assertEquals("Error parsing XML", ShadowToast.getTextOfLatestToast());
        assertEquals(4, screen.getListView().getAdapter().getCount());
    }

    @Test
    public void aDestroyedServiceEndsItsWorkerThread() throws Exception {
        ServiceController<RssService> controller = Robolectric.buildService(RssService.class).create();
        // The worker looper is read by reflection. Destroying the service must end its thread, and
        // the join is capped at five seconds.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        controller.destroy();
        worker.getThread().join(5000);
        assertFalse(worker.getThread().isAlive());
    }

    @Test
    public void eachOfTheTenScreensFillsItsList() {
        // Each of the ten screen classes is built, fetched and checked for the same
        // header-plus-three-videos count. The class name serves as the failure message.
        Class<?>[] screens = { Youtube31388.class, Youtube31390.class, Youtube31391.class, Youtube31470.class,
                Youtube31671.class, Youtube31754.class, Youtube32081.class, Youtube32339.class, Youtube32443.class,
                Youtube32642.class };
        for (Class<?> screen : screens) {
            ListActivity activity = Robolectric.buildActivity(screen.asSubclass(ListActivity.class)).setup().get();
            runService();
            assertEquals(screen.getSimpleName(), 4, activity.getListView().getAdapter().getCount());
        }
    }
}
