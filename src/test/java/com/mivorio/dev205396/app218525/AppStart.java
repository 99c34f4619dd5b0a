/*
 * Nothing here asserts on content; a row whose icon never arrives is simply printed without the
 * marker once waitForIcons gives up. The servers are stopped in a finally block, so their ports
 * are freed even when showHome throws. NATIVE graphics mode makes draw produce real pixels. The
 * size qualifier fixes the window size and therefore the image size.
 */
package com.mivorio.dev205396.app218525;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.servers.AdServer;
import stubs.servers.ErrbitServer;
import stubs.servers.EvvatorServer;
import stubs.servers.FeedServer;

/**
 * The app's start under Robolectric (README: mvn -B test -Dtest=AppStart): with the stand-in
 * servers of stubs/ running, launches the home screen, prints what it shows and draws it into
 * target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h880dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer[] servers = {
            FeedServer.start(8181, Paths.get("stubs/servers/feeds")),
            AdServer.start(8182, AdServer.DATA),
            ErrbitServer.start(8183),
            EvvatorServer.start(8184)
        };
        try {
            showHome();
        } finally {
            for (HttpServer server : servers) {
                server.stop(0);
            }
        }
    }

    private void showHome() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = home.getListView();
        // Icons arrive through the main looper, so they must be waited for before the rows are
        // printed and drawn, or the rows would appear without them.
        waitForIcons(list);

        System.out.println("Title: " + home.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView icon = (ImageView) row.findViewById(R.id.home_row_icon);
            System.out.println("  " + ((TextView) row.findViewById(R.id.home_row_title)).getText()
                    + (icon.getDrawable() != null ? "  [icon]" : ""));
        }

        // getLatestDialog is null when no dialog was ever created, so it is checked before
        // isShowing.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("Dialog over it: the caller-ads opt-in (first start)");
        }

        View root = home.getWindow().getDecorView().getRootView();
        // The bitmap takes the decor root's laid-out size, which the screen qualifier sets.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + png.getAbsolutePath());
    }

    /** The icons load on a worker thread and arrive through the main looper. */
    static void waitForIcons(ListView list) throws InterruptedException {
        // Up to 200 passes with 10 ms sleeps, about two seconds plus idle time. On timeout it
        // returns silently.
        for (int tries = 0; tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Starting from false on an empty list keeps the wait going until rows exist. After
            // that every visible row must have a drawable.
            boolean all = list.getChildCount() > 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                all &= ((ImageView) list.getChildAt(i).findViewById(R.id.home_row_icon)).getDrawable() != null;
            }
            if (all) {
                return;
            }
            Thread.sleep(10);
        }
    }
}
