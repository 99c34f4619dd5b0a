package com.mivorio.dev205396.app218525;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README: mvn -B test -Dtest=AppStart): launches the home
 * screen, prints what it shows and draws it into target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h880dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = home.getListView();
        waitForIcons(list);

        System.out.println("Title: " + home.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView icon = (ImageView) row.findViewById(R.id.home_row_icon);
            System.out.println("  " + ((TextView) row.findViewById(R.id.home_row_title)).getText()
                    + (icon.getDrawable() != null ? "  [icon]" : ""));
        }

        View root = home.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + png.getAbsolutePath());
    }

    /** The icons load on a worker thread and arrive through the main looper. */
    static void waitForIcons(ListView list) throws InterruptedException {
        for (int tries = 0; tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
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
