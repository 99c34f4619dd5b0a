package com.mivorio.dev205396.app218525;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** Opens the gallery the way the home screen does and waits for the first page's bitmap. */
    static Gallery13398 openFromHome() throws InterruptedException {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = home.getListView();
        list.performItemClick(list.getChildAt(10), 10, 10);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Gallery13398 gallery = Robolectric.buildActivity(Gallery13398.class, intent).setup().get();
        waitForBitmap(gallery.pager.getCurrentImageView());
        return gallery;
    }

    static Bitmap waitForBitmap(PhotoPagerImageView view) throws InterruptedException {
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void opensOnTheFirstPhotoWithItsBitmapShown() throws Exception {
        Gallery13398 gallery = openFromHome();
        assertEquals(0, gallery.pager.getCurrentItem());
        Bitmap shown = waitForBitmap(gallery.pager.getCurrentImageView());
        assertEquals(320, shown.getWidth());
    }
}
