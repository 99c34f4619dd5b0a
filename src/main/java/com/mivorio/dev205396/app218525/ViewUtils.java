package com.mivorio.dev205396.app218525;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * This class contains various utility methods for use with View objects.
 */
public final class ViewUtils {

    /**
     * NONE leaves the banner in place without a slide; DOWN and UP pick the slide direction used
     * by the ad networks.
     */
    public enum SlideDirection { NONE, DOWN, UP }

    /**
     * Replaces the given child View with the layoutId provided
     * 
     * @param child The child view to replace
     * @param layoutId The layout to replace the child View with
     * @return The newly inflated view
     */
    public static View replaceView(View child, int layoutId) {
        View result = null;
        View oldView = child;
        ViewGroup parent;
        LayoutInflater li;
        int index = 0;

        // A null child yields null and changes no hierarchy.
        if (oldView != null) {
            li = (LayoutInflater) (oldView.getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (li != null) {
                // The child must already have a ViewGroup parent; a detached view fails on the
                // calls below.
                parent = (ViewGroup) (oldView.getParent());
                // The index is read before removal so the new view takes the exact slot of the old
                // one.
                index = parent.indexOfChild(oldView);
                parent.removeView(oldView);
                // Passing the parent with attach false applies the parent's layout params without
                // adding the view twice.
                result = li.inflate(layoutId, parent, false);
                parent.addView(result, index);
            }
        }

        return result;
    }
    
    public static final class ScreenUtils {
        /**
         * Return true if the screen is considered to be a small screen size.
         * @return true if the screen height is 500 pixels or less, false if context is null.
         */
        public static boolean isSmallScreen(Context context) {
            boolean smallScreen = true;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            
            // A null context reports not small, although the default above is true.
            if (context != null) {
                // An Activity is measured through its window's display; any other context falls
                // back to resource metrics.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    display.getMetrics(displayMetrics);
                }
                else {
                    Resources res = context.getResources();
                    displayMetrics = res.getDisplayMetrics();
                }
                // Exactly 500 pixels still counts as small; 501 and up do not.
                if (displayMetrics.heightPixels > 500) {
                    smallScreen = false;
                }
            }
            else {
                smallScreen = false;
            }
            return smallScreen;
        }
    }
}
