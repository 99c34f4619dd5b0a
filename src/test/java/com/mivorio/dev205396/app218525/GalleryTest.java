/*
 * Robolectric tests drive the photo gallery the way a user would: they open it from the home list,
 * swipe, double-tap, use the options and context menus, set a wallpaper and rotate. The gesture
 * helpers build touch events with explicit timestamps and then advance the main looper, so that
 * paging, zoom and bitmap loads settle before anything is asserted. Most tests start through
 * openFromHome, which polls with waitForBitmap until the first page has its bitmap. Shares are
 * read either from the chooser intent the activity starts or, by reflection, from the action-bar
 * share model's intent. DeviceWallpaper's static fields pass the decoded wallpaper and a failure
 * switch between the shadow and the test.
 */
package com.mivorio.dev205396.app218525;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Content URI prefix of the gallery's photos; tests append a file name, e.g. URI +
     * "photo_01.jpg", and the provider test reads the same path under the app's assets to compare
     * bytes.
     */
    private static final String URI = "content://com.mivorio.dev205396.app218525.provider.FileAssetProvider/"
            + "Gallery13398/gallery_218525_205396_13398/";

    /** Opens the gallery the way the home screen does and waits for the first page's bitmap. */
    static ActivityController<Gallery13398> openFromHome() throws InterruptedException {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = home.getListView();
        // Position 10 is the "Photo Gallery" row, as HomeActivityTest checks; the click only
        // records the intent to start, so it is taken from the shadow on the next line.
        list.performItemClick(list.getChildAt(10), 10, 10);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The gallery is built with the intent the home screen produced, so it receives the same
        // extras as a real launch.
        ActivityController<Gallery13398> controller = Robolectric.buildActivity(Gallery13398.class, intent).setup();
        waitForBitmap(controller.get().pager.getCurrentImageView());
        return controller;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 seconds, idling the main looper each time
     * so that a decoded bitmap posted from other work reaches the view; if none arrives, the null
     * drawable makes the return line throw and the calling test fails.
     */
    static Bitmap waitForBitmap(PhotoPagerImageView view) throws InterruptedException {
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void touch(View v, int action, long down, long at, float x) {
        // One pointer at the view's vertical centre; down is the gesture's start time and is
        // shared by every event of one gesture, while at is this event's own time.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        // The event is dispatched synchronously, so it can be returned to the pool right away.
        e.recycle();
    }

    private static void drag(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t, fromX);
        // Ten moves 10 ms apart split the distance evenly: 280 to 40 gives 256, 232, and so on
        // down to 40.
        for (int i = 1; i <= 10; i++)
            touch(v, MotionEvent.ACTION_MOVE, t, t + i * 10, fromX + (toX - fromX) * i / 10);
        // The finger rests before it lifts, so the drag ends without a fling.
        touch(v, MotionEvent.ACTION_MOVE, t, t + 300, toX);
        touch(v, MotionEvent.ACTION_UP, t, t + 310, toX);
        // Advances the looper clock a full second so that settle or page-snap animations finish
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t, 160);
        touch(v, MotionEvent.ACTION_UP, t, t + 20, 160);
        // The second tap starts 100 ms after the first, on the same spot, so the pair is read as a
        // double tap rather than two single taps.
        touch(v, MotionEvent.ACTION_DOWN, t + 100, t + 100, 160);
        touch(v, MotionEvent.ACTION_UP, t + 100, t + 120, 160);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static float panX(PhotoPagerImageView image) {
        float[] v = new float[9];
        image.getImageMatrix().getValues(v);
        // The image matrix holds nine values; MTRANS_X is its horizontal translation in pixels,
        // which is how the tests measure panning.
        return v[Matrix.MTRANS_X];
    }

    /** The photo that the action bar's ShareActionProvider would send now. */
    private static String providerSharedFile(Gallery13398 gallery) throws Exception {
        Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        // get is static, hence the null receiver; the history file name must match the one the
        // activity gives its share provider, or the model returned is another one with a different
        // intent.
        Object model = get.invoke(null, gallery, "share_history.xml");
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        // Returns only the file name of the EXTRA_STREAM URI, e.g. "photo_01.jpg".
        return ((Uri) ((Intent) getIntent.invoke(model)).getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
    }

    private static Uri sharedUri(Intent chooser) {
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT; its type and stream are
        // checked and the URI is returned for comparison.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void opensOnTheFirstPhotoAndSwipingMovesToTheNextWithTheShareIntentFollowing() throws Exception {
        Gallery13398 gallery = openFromHome().get();
        PhotoViewPager pager = gallery.pager;
        assertEquals(0, pager.getCurrentItem());
        assertEquals(320, waitForBitmap(pager.getCurrentImageView()).getWidth());
        // The share provider's intent already points at the first page before any swipe.
        assertEquals("photo_01.jpg", providerSharedFile(gallery));

        // A 240 px right-to-left drag without a fling moves forward one page.
        drag(pager, 280, 40);
        assertEquals(1, pager.getCurrentItem());
        PhotoPagerImageView image = pager.getCurrentImageView();
        assertNotNull(waitForBitmap(image));
        // The title view is a sibling of the image in the page layout, so it is found through the
        // image's parent.
        assertEquals("Blue", ((TextView) ((View) image.getParent()).findViewById(R.id.photoTitle)).getText());
        assertEquals("photo_02.jpg", providerSharedFile(gallery));
    }

    @Test
    public void doubleTapZoomsInAndOutAndWhileZoomedADragPansInsteadOfPaging() throws Exception {
        PhotoViewPager pager = openFromHome().get().pager;
        PhotoPagerImageView image = pager.getCurrentImageView();

        // The first double tap zooms from 1 to 2; the 1 px tolerance below allows for rounding in
        // the pan.
        doubleTap(pager);
        assertEquals(2f, image.getScale(), 0f);
        float before = panX(image);
        drag(pager, 100, 200);
        // While zoomed, a 100 px drag to the right pans the photo by 100 px and leaves the pager
        // on page 0.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(before + 100, panX(image), 1f);

        doubleTap(pager);
        // Further double taps step the scale 2 to 3, then 3 back to 1, after which a drag pages
        // again.
        assertEquals(3f, image.getScale(), 0f);
        doubleTap(pager);
        assertEquals(1f, image.getScale(), 0f);
        drag(pager, 280, 40);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aZoomedPhotoPushedPastItsEdgeHandsTheDragToThePager() throws Exception {
        PhotoViewPager pager = openFromHome().get().pager;
        PhotoPagerImageView image = pager.getCurrentImageView();
        doubleTap(pager);
        // At scale 2 the photo pans until its edge, a translation of -320 px, and the rest of the
        // drag moves the pager on to page 1.
        drag(pager, 300, 20);
        assertEquals(-320f, panX(image), 1f);
        assertEquals(1, pager.getCurrentItem());
        // Once the finger lifts, the pager must not be left in the fake drag used for the handoff.
        assertFalse(pager.isFakeDragging());
    }

    @Test
    public void shareFromTheMenuAndTheContextMenuSendsTheContentUriOfThePhotoOnScreen() throws Exception {
        Gallery13398 gallery = openFromHome().get();
        // Runs the options-menu item with the share id as if it were tapped; true means the
        // activity handled it.
        assertTrue(gallery.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.share, 0));
        assertEquals(Uri.parse(URI + "photo_01.jpg"), sharedUri(shadowOf(gallery).getNextStartedActivity()));

        gallery.pager.setCurrentItem(2);
        // ContextMenuBuilder collects the items without showing a menu, and the image view fills
        // it as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        gallery.pager.getCurrentImageView().createContextMenu(menu);
        MenuItem share = menu.getItem(1);
        // The test expects the share item at index 1 to carry group id 3 while page index 2 is
        // showing, and selecting it shares photo_03.jpg.
        assertEquals(3, share.getGroupId());
        assertTrue(gallery.onContextItemSelected(share));
        assertEquals(Uri.parse(URI + "photo_03.jpg"), sharedUri(shadowOf(gallery).getNextStartedActivity()));
    }

    @Test
    public void theSharedUriAnswersQueryAndOpensThePhotoAndAMissingFileIsNotFound() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse(URI + "photo_02.jpg");
        byte[] asset = readAll(RuntimeEnvironment.getApplication().getAssets()
                .open("Gallery13398/gallery_218525_205396_13398/photo_02.jpg"));

        // The query is expected to return a single row whose name, size and type match the asset
        // it serves.
        Cursor c = resolver.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("photo_02.jpg", c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        assertEquals(asset.length, c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE)));
        assertEquals("image/jpeg", c.getString(c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        assertEquals("image/jpeg", resolver.getType(uri));
        // The stream and the asset file descriptor must both give exactly the bytes and length of
        // the asset.
        assertTrue(java.util.Arrays.equals(asset, readAll(resolver.openInputStream(uri))));
        assertEquals(asset.length, resolver.openAssetFileDescriptor(uri, "r").getLength());

        try {
            // A file that is not in the folder must raise FileNotFoundException; reaching fail()
            // means the provider opened something.
            resolver.openInputStream(Uri.parse(URI + "missing.jpg"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Reads the stream to its end and closes it in finally, so it is closed even when the read
     * throws.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /**
     * The device's wallpaper service: Robolectric 4.18.1's own WallpaperManager shadow does not load
     * on SDK 35 (it names android.app.wallpaper.WallpaperDescription, which is from SDK 36).
     */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper {
        /**
         * The bitmap decoded by the last successful setStream; it is static so the test can read
         * what the activity sent.
         */
        static Bitmap wallpaper;
        /**
         * When true, setStream throws instead of decoding; being static, it keeps its value across
         * tests and each test must set it.
         */
        static boolean unreadable;

        @Implementation
        protected void setStream(InputStream data) throws IOException {
            if (unreadable)
                throw new IOException("unreadable");
            wallpaper = BitmapFactory.decodeStream(data);
        }
    }

    @Test
    @Config(shadows = DeviceWallpaper.class)
    public void setAsWallpaperStreamsThePhotoAndConfirmsWhenTheChangeArrivesAndAFailureIsReported() throws Exception {
        Gallery13398 gallery = openFromHome().get();
        DeviceWallpaper.unreadable = false;
        assertTrue(gallery.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.set_as_wallpaper, 0));
        // The streamed image is the full first photo, 320 px wide.
        assertEquals(320, DeviceWallpaper.wallpaper.getWidth());
        // The success toast is expected only after the wallpaper-changed broadcast, which idle()
        // delivers.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallpaper set successfully.", ShadowToast.getTextOfLatestToast());

        DeviceWallpaper.unreadable = true;
        assertTrue(gallery.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.set_as_wallpaper, 0));
        // A failed setStream shows the failure toast at once, and the later broadcast must not
        // replace it with the success message.
        assertEquals("Failed to set wallpaper.", ShadowToast.getTextOfLatestToast());
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to set wallpaper.", ShadowToast.getTextOfLatestToast());
    }

    private static int captionVisibility(Gallery13398 gallery) throws InterruptedException {
        PhotoPagerImageView image = gallery.pager.getCurrentImageView();
        // After a recreate the page is rebuilt, so the test waits for its bitmap before looking up
        // the caption panel beside the image.
        waitForBitmap(image);
        return ((View) image.getParent()).findViewById(R.id.captionPanel).getVisibility();
    }

    @Test
    public void thePageAndTheCaptionStateSurviveARotation() throws Exception {
        ActivityController<Gallery13398> controller = openFromHome();
        // Gallery13398 offers no Captions item, so the captions stay as they start: hidden
        assertFalse(controller.get().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.captions, 0));
        controller.get().pager.setCurrentItem(2);

        // "+land" adds the landscape qualifier, and recreate() rebuilds the activity through its
        // saved instance state.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        // The restored activity keeps page index 2 and the caption panel stays GONE.
        assertEquals(2, controller.get().pager.getCurrentItem());
        assertEquals(View.GONE, captionVisibility(controller.get()));
    }
}
