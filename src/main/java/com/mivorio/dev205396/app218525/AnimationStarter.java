package com.mivorio.dev205396.app218525;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * This class is used to start an animation on a View based on a runnable.
 */
final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation anim) {
        viewRef   = new WeakReference<View>(view);
        animation = anim;
    }

    @Override
    public void run() {
        // The view is weakly held; a collected or GONE view gets no animation.
        View view = viewRef.get();
        Animation anim = animation;
        if (view != null && anim != null && view.getVisibility() != View.GONE) {
            view.startAnimation(anim);
        }
    }
}
